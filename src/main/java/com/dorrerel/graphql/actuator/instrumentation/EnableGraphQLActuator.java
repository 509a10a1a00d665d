/*
 * Annotation for a configuration class that imports the bootstrap configuration, which registers
 * the GraphQL field-count instrumentation as a Spring bean.
 */
package com.dorrerel.graphql.actuator.instrumentation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(GraphQLActuatorBootstrapConfig.class)
public @interface EnableGraphQLActuator {
}
