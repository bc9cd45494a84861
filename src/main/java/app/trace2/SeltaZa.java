/*
 * Immutable description of a trace recording as exchanged with the API: its name, scheduled start
 * and end, client ID and topic filters, traced MQTT events and current state. Jackson builds it
 * through the annotated constructor, and because of NON_NULL any field left null is omitted from
 * the written JSON. The class has no setters, so toBuilder copies every value into a
 * SeltaZaBuilder from which a changed copy can be built.
 */
package app.trace2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.serializer.DateTimeConverter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SeltaZa {
    /**
     * Null means no name was given, and the written JSON then leaves out the "name" key.
     */
    @JsonProperty("name")
    @Schema(
            description = "Name of the trace recording. " +
                    "Must be unique, contain at least three characters " +
                    "and only combinations of numbers, letters, dashes and underscores are allowed"
    )
    private final @Nullable String name;

    /**
     * Held as a Long and converted through the DateTimeConverter pair, which the schema presents
     * as a date-time string.
     */
    @JsonProperty("startAt")
    @JsonSerialize(using = DateTimeConverter.DateTimeSerializer.class)
    @JsonDeserialize(using = DateTimeConverter.DateTimeDeserializer.class)
    @Schema(type = "string", format = "date-time", description = "Time the trace recording is scheduled to start at")
    private final @Nullable Long startAt;

    @JsonProperty("endAt")
    @JsonSerialize(using = DateTimeConverter.DateTimeSerializer.class)
    @JsonDeserialize(using = DateTimeConverter.DateTimeDeserializer.class)
    @Schema(
            type = "string",
            format = "date-time",
            description = "Time the trace recording is scheduled to stop at. " +
                    "Must be at a later time from the start time"
    )
    private final @Nullable Long endAt;

    /**
     * Sets of TraceFilter, whose equality depends on the regex text, so two filters with the same
     * pattern count as a single entry.
     */
    @Schema(description = "Client ID filters to trace")
    @JsonProperty("clientIdFilters")
    private final @Nullable Set<TraceFilter> clientIdFilters;

    @Schema(description = "Topic filters to trace")
    @JsonProperty("topicFilters")
    private final @Nullable Set<TraceFilter> topicFilters;

    @Schema(description = "MQTT events to trace")
    @JsonProperty("events")
    private final @Nullable Set<MqttMessageType> events;

    /**
     * Kept as given by the constructor and carried over by toBuilder; nothing in this class clears
     * it.
     */
    @Schema(description = "Current state of the recording. Only sent by the API, ignored if specified on POST")
    @JsonProperty("state")
    private final @Nullable SeltaZaState state;

    /**
     * Returns the recording's name.
     *
     * @return name
     */
    public @Nullable String getName() {
        return name;
    }

    /**
     * Returns the scheduled start time.
     *
     * @return start time
     */
    public @Nullable Long getStartAt() {
        return startAt;
    }

    /**
     * Returns the scheduled end time.
     *
     * @return end time
     */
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

    /**
     * Returns the current state of the recording
     *
     * @return state
     */
    public @Nullable SeltaZaState getState() {
        return state;
    }

    /**
     * Stores all seven values as given; this constructor checks none of the schema's rules, such
     * as those on the name or on endAt coming after startAt.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public SeltaZa(@JsonProperty("name") final @Nullable String name,
                          @JsonProperty("startAt") final @Nullable Long startAt,
                          @JsonProperty("endAt") final @Nullable Long endAt,
                          @JsonProperty("clientIdFilters") final @Nullable Set<TraceFilter> clientIdFilters,
                          @JsonProperty("topicFilters") final @Nullable Set<TraceFilter> topicFilters,
                          @JsonProperty("events") final @Nullable Set<MqttMessageType> events,
                          @JsonProperty("state") final @Nullable SeltaZaState state) {
        this.name = name;
        this.startAt = startAt;
        this.endAt = endAt;
        this.clientIdFilters = clientIdFilters;
        this.topicFilters = topicFilters;
        this.events = events;
        this.state = state;
    }

    /**
     * The builder receives the same Set references, not copies. Null values overwrite the
     * builder's empty-set defaults, so building again from an instance whose topicFilters is null
     * gives null topicFilters.
     */
    @JsonIgnore
    public @NotNull SeltaZaBuilder toBuilder() {

        return new SeltaZaBuilder()
                .withName(name)
                .withStartAt(startAt)
                .withEndAt(endAt)
                .withTopicFilters(topicFilters)
                .withClientIdFilters(clientIdFilters)
                .withEvents(events)
                .withState(state);
    }
}
