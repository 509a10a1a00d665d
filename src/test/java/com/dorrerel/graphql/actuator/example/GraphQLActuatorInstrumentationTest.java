/*
 * Tests that the instrumentation registers one zero-valued counter per root field at startup, and
 * counts the root fields of executed operations by name and operation type. Each test gets a
 * context from ExampleConfig through the field below. The execute helper runs operations through
 * that context's instrumentation, and count reads a counter back by metric name and its name tag.
 */
package com.dorrerel.graphql.actuator.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerel.graphql.actuator.instrumentation.GraphQLActuatorInstrumentation;

import graphql.GraphQL;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import io.micrometer.core.instrument.MeterRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;

class GraphQLActuatorInstrumentationTest {
    /**
     * JUnit builds a new test instance per method by default, so each test starts with a fresh
     * context and zeroed counters; close() releases it.
     */
    private final AnnotationConfigApplicationContext context =
            new AnnotationConfigApplicationContext(GraphQLActuatorExample.ExampleConfig.class);

    @Configuration
    static class QueryOnlyConfig extends GraphQLActuatorExample.ExampleConfig {
        @Override
        GraphQLSchema schema() {
            return new SchemaGenerator().makeExecutableSchema(
                    new SchemaParser().parse("type Query { user: String }"), RuntimeWiring.newRuntimeWiring().build());
        }
    }

    @AfterEach
    void close() {
        context.close();
    }

    private void execute(String... operations) {
        GraphQL graphQL = GraphQL.newGraphQL(context.getBean(GraphQLSchema.class))
                .instrumentation(context.getBean(GraphQLActuatorInstrumentation.class))
                .build();
        for (String operation : operations) {
            // The operation text is the failure message, and a failed operation stops the test
            // before any count is read.
            assertTrue(graphQL.execute(operation).getErrors().isEmpty(), operation);
        }
    }

    private double count(String metricName, String field) {
        // Micrometer's required search throws when no counter matches, so a missing counter fails
        // the test instead of reading as zero.
        return context.getBean(MeterRegistry.class).get(metricName).tag("name", field).counter().count();
    }

    @Test
    void enableRegistersEveryRootFieldCounterAtZero() {
        // Six meters means one per root field in the SDL and nothing else in the registry.
        assertEquals(6, context.getBean(MeterRegistry.class).getMeters().size());
        for (String[] counter : new String[][] {{"graphql.queries", "user"}, {"graphql.queries", "users"},
                {"graphql.mutations", "createUser"}, {"graphql.mutations", "deleteUser"},
                {"graphql.subscriptions", "userCreated"}, {"graphql.subscriptions", "userDeleted"}}) {
            assertEquals(0, count(counter[0], counter[1]));
        }
    }

    @Test
    void schemaWithoutMutationOrSubscriptionRegistersOnlyQueryCounters() {
        try (AnnotationConfigApplicationContext queryOnly = new AnnotationConfigApplicationContext(QueryOnlyConfig.class)) {
            MeterRegistry registry = queryOnly.getBean(MeterRegistry.class);
            assertEquals(1, registry.getMeters().size());
            assertEquals(0, registry.get("graphql.queries").tag("name", "user").counter().count());
        }
    }

    @Test
    void queryCountsItsRootFields() {
        execute("{ user users }");
        assertEquals(1, count("graphql.queries", "user"));
        assertEquals(1, count("graphql.queries", "users"));
    }

    @Test
    void aliasesCountByNameRepeatsCountTwiceAndTypenameAndFragmentsCountNothing() {
        // Both the aliased u and the plain user select field user, giving 2; __typename, the
        // inline fragment and the ...Users spread leave users at 0.
        execute("{ u: user user __typename ... on Query { users } ...Users } fragment Users on Query { users }");
        assertEquals(2, count("graphql.queries", "user"));
        assertEquals(0, count("graphql.queries", "users"));
    }

    @Test
    void mutationsAndSubscriptionsGoToTheirOwnCounters() {
        execute("mutation { createUser }", "subscription { userCreated }");
        assertEquals(1, count("graphql.mutations", "createUser"));
        assertEquals(1, count("graphql.subscriptions", "userCreated"));
    }
}
