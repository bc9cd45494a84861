/*
 * Mutable builder for SeltaZa: each with method stores one value and returns the same builder so
 * calls can be chained, and build passes the current values to the SeltaZa constructor. A builder
 * can be filled from scratch or started from SeltaZa.toBuilder, and the getters show the values
 * held before building.
 */
package app.trace2;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Set;

/**
 * Mutable, reusable builder for SeltaZa. Each build() call creates a new recording from the
 * current values.
 */
public class SeltaZaBuilder {
    private @Nullable String name = null;
    private @Nullable Long startAt = null;
    private @Nullable Long endAt = null;
    /**
     * The three sets start empty rather than null. So new SeltaZaBuilder().withName("abc").build()
     * gives empty filter and event sets, while startAt, endAt and state stay null and are left out
     * of the JSON.
     */
    private @Nullable Set<TraceFilter> clientIdFilters = Set.of();
    private @Nullable Set<TraceFilter> topicFilters = Set.of();
    private @Nullable Set<MqttMessageType> events = Set.of();
    private @Nullable SeltaZaState state = null;

    public @NotNull SeltaZaBuilder withName(final @Nullable String name) {
        this.name = name;
        return this;
    }

    public @NotNull SeltaZaBuilder withStartAt(final @Nullable Long startAt) {
        this.startAt = startAt;
        return this;
    }

    public @NotNull SeltaZaBuilder withEndAt(final @Nullable Long endAt) {
        this.endAt = endAt;
        return this;
    }

    public @NotNull SeltaZaBuilder withClientIdFilters(final @Nullable Set<TraceFilter> clientIdFilters) {
        this.clientIdFilters = clientIdFilters;
        return this;
    }

    public @NotNull SeltaZaBuilder withTopicFilters(final @Nullable Set<TraceFilter> topicFilters) {
        this.topicFilters = topicFilters;
        return this;
    }

    public @NotNull SeltaZaBuilder withEvents(final @Nullable Set<MqttMessageType> events) {
        this.events = events;
        return this;
    }

    public @NotNull SeltaZaBuilder withState(final @Nullable SeltaZaState state) {
        this.state = state;
        return this;
    }

    /**
     * Each build reuses the Set objects the builder holds, so recordings built from one builder
     * share those sets.
     */
    public @NotNull SeltaZa build() {
        return new SeltaZa(name, startAt, endAt, clientIdFilters, topicFilters, events, state);
    }

    public @Nullable String getName() {
        return name;
    }

    public @Nullable Long getStartAt() {
        return startAt;
    }

    public @Nullable Long getEndAt() {
        return endAt;
    }

    public @Nullable Set<TraceFilter> getClientIdFilters() {
        return clientIdFilters;
    }

    public @Nullable Set<TraceFilter> getTopicFilters() {
        return topicFilters;
    }

    public @Nullable Set<MqttMessageType> getEvents() {
        return events;
    }

    public @Nullable SeltaZaState getState() {
        return state;
    }
}
