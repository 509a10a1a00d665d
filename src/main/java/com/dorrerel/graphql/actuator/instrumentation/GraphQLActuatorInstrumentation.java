/*
 * Counts requests per root field of a GraphQL schema with Micrometer counters. The constructor
 * creates one counter for every field of the query, mutation and subscription root types and keeps
 * them in three maps keyed by field name. On each execution, the operation's top-level field
 * selections are read and the counters in the map for that operation kind are incremented. The
 * execution context itself is passed through unchanged.
 */
package com.dorrerel.graphql.actuator.instrumentation;

import graphql.execution.ExecutionContext;
import graphql.execution.instrumentation.SimpleInstrumentation;
import graphql.execution.instrumentation.parameters.InstrumentationExecutionParameters;
import graphql.language.Field;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLSchema;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class GraphQLActuatorInstrumentation extends SimpleInstrumentation {
    static final String METRIC_NAME_PREFIX = "graphql";

    static final String QUERY_COUNTER_NAME = "queries";
    static final String MUTATION_COUNTER_NAME = "mutations";
    static final String SUBSCRIPTION_COUNTER_NAME = "subscriptions";
    static final String NAME_TAG_NAME = "name";

    /**
     * Built once in the constructor and only read afterwards; a root type absent from the schema
     * leaves its map empty, so that operation kind never increments anything.
     */
    private final Map<String, Counter> queryCountersByName;
    private final Map<String, Counter> mutationCountersByName;
    private final Map<String, Counter> subscriptionCountersByName;

    public GraphQLActuatorInstrumentation(GraphQLSchema schema, MeterRegistry registry) {
        this.queryCountersByName = mapCountersByName(schema.getQueryType(), registry, QUERY_COUNTER_NAME);
        this.mutationCountersByName = mapCountersByName(schema.getMutationType(), registry, MUTATION_COUNTER_NAME);
        this.subscriptionCountersByName = mapCountersByName(schema.getSubscriptionType(), registry, SUBSCRIPTION_COUNTER_NAME);
    }

    @Override
    public ExecutionContext instrumentExecutionContext(ExecutionContext executionContext, InstrumentationExecutionParameters parameters) {
        // Each top-level field counts once per execution, so a query selecting two root fields
        // increments two counters.
        List<Field> fields = getFields(executionContext);

        switch (executionContext.getOperationDefinition().getOperation()) {
            case QUERY:
                incrementCounters(queryCountersByName, fields);
                break;
            case MUTATION:
                incrementCounters(mutationCountersByName, fields);
                break;
            case SUBSCRIPTION:
                incrementCounters(subscriptionCountersByName, fields);
            default:
                break;
        }

        return executionContext;
    }

    /**
     * Looks up by field name, not alias, so { a: user b: user } increments the user counter twice;
     * selections with no counter, such as __typename, are dropped by the null filter.
     */
    private void incrementCounters(Map<String, Counter> countersByName, List<Field> fields) {
        fields
                .stream()
                .map(field -> countersByName.get(field.getName()))
                .filter(Objects::nonNull)
                .forEach(Counter::increment);
    }

    private Map<String, Counter> mapCountersByName(GraphQLObjectType graphQLObjectType, MeterRegistry meterRegistry, String counterName) {
        if (graphQLObjectType == null) {
            return Collections.emptyMap();
        } else {
            // Field names are unique within one object type, so toMap never meets the duplicate
            // keys it would reject.
            return graphQLObjectType
                    .getFieldDefinitions()
                    .stream()
                    .collect(
                            Collectors.toMap(
                                    GraphQLFieldDefinition::getName,
                                    graphQLFieldDefinition -> {
                                        // For a query field named user this registers, or fetches
                                        // if already registered, the counter graphql.queries
                                        // tagged name=user.
                                        String metricName = String.join(".", METRIC_NAME_PREFIX, counterName);

                                        return meterRegistry.counter(
                                                metricName,
                                                NAME_TAG_NAME,
                                                graphQLFieldDefinition.getName()
                                        );
                                    }
                            )
                    );
        }
    }

    /**
     * Only the operation's own selection set is read; nested fields never reach a counter.
     */
    private List<Field> getFields(ExecutionContext executionContext) {
        // Top-level fragment spreads and inline fragments are not fields
        return executionContext.getOperationDefinition().getSelectionSet()
                .getSelections()
                .stream()
                .filter(selection -> selection instanceof Field)
                .map(selection -> (Field) selection)
                .collect(Collectors.toList());
    }
}
