/*
 * Builds a Spring context from ExampleConfig and runs each command-line argument as one GraphQL
 * operation through the GraphQLActuatorInstrumentation bean. It then prints every counter whose
 * name starts with "graphql.", with its name tag and count. The test also starts ExampleConfig and
 * subclasses it. The instrumentation is attached when GraphQL is built, before any execute call.
 */
package com.dorrerel.graphql.actuator.example;

import com.dorrerel.graphql.actuator.instrumentation.EnableGraphQLActuator;
import com.dorrerel.graphql.actuator.instrumentation.GraphQLActuatorInstrumentation;

import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Runs each argument as one operation through the instrumentation, then prints the counters.
 */
public class GraphQLActuatorExample {
    /**
     * Two root fields on each of the three root types; the test's expectation of six meters
     * depends on this.
     */
    static final String SDL = "type Query { user: String users: [String] }\n"
            + "type Mutation { createUser: String deleteUser: String }\n"
            + "type Subscription { userCreated: String userDeleted: String }";

    @Configuration
    @EnableGraphQLActuator
    static class ExampleConfig {
        @Bean
        GraphQLSchema schema() {
            // The runtime wiring adds no data fetchers, so the fields carry no resolver logic of
            // their own.
            return new SchemaGenerator().makeExecutableSchema(
                    new SchemaParser().parse(SDL), RuntimeWiring.newRuntimeWiring().build());
        }

        @Bean
        MeterRegistry meterRegistry() {
            // An in-memory registry lets main and the tests read counts back directly.
            return new SimpleMeterRegistry();
        }
    }

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleConfig.class)) {
            GraphQL graphQL = GraphQL.newGraphQL(context.getBean(GraphQLSchema.class))
                    .instrumentation(context.getBean(GraphQLActuatorInstrumentation.class))
                    .build();
            for (String operation : args) {
                ExecutionResult result = graphQL.execute(operation);
                // Errors are printed rather than thrown, so a bad operation does not stop later
                // ones.
                result.getErrors().forEach(error -> System.out.println("error: " + error.getMessage()));
            }
            // Sorting the formatted lines groups output by metric name, for example
            // "graphql.mutations name=createUser 1.0" before any "graphql.queries" line.
            context.getBean(MeterRegistry.class).getMeters().stream()
                    .filter(meter -> meter instanceof Counter && meter.getId().getName().startsWith("graphql."))
                    .map(meter -> meter.getId().getName() + " name=" + meter.getId().getTag("name") + " " + ((Counter) meter).count())
                    .sorted()
                    .forEach(System.out::println);
        }
    }
}
