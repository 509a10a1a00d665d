/*
 * Spring configuration that component-scans the instrumentation's package so the instrumentation
 * bean gets created.
 */
package com.dorrerel.graphql.actuator.instrumentation;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackageClasses = GraphQLActuatorInstrumentation.class)
public class GraphQLActuatorBootstrapConfig {

}
