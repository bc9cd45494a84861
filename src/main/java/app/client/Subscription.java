/*
 * Immutable description of one MQTT topic subscription with its QoS and MQTT 5 options, read and
 * written as JSON. Jackson builds it through the annotated six-argument constructor, while the
 * other constructors and fromTopic forward to it with default values or with the flags in a
 * different order. QoS and retain handling pass through custom serializer pairs, and the schema
 * lists their enum names as strings. Instances sort by topic filter alone.
 */
package app.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.serializer.QosJson;
import app.serializer.RetainHandlingJson;
import qos.Qos;
import app.retain.RetainHandling;

import io.swagger.v3.oas.annotations.media.Schema;

public class Subscription implements Comparable<Subscription> {
    @JsonProperty("topicFilter")
    @Schema(description = "The MQTT topic filter")
    @NotNull private final String topicFilter;

    @JsonProperty("qos")
    @Schema(description = "The Quality of Service level", type = "string", allowableValues = {"AT_MOST_ONCE", "AT_LEAST_ONCE", "EXACTLY_ONCE"})
    @JsonSerialize(using = QosJson.QosSerializer.class)
    @JsonDeserialize(using = QosJson.QosDeserializer.class)
    @NotNull private final Qos qos;

    @JsonProperty("retainHandling")
    @Schema(description = "Retain handling option", type = "string", allowableValues = {"SEND", "SEND_IF_NEW_SUBSCRIPTION", "DO_NOT_SEND"})
    @JsonSerialize(using = RetainHandlingJson.RetainHandlingSerializer.class)
    @JsonDeserialize(using = RetainHandlingJson.RetainHandlingDeserializer.class)
    @NotNull private final RetainHandling retainHandling;

    @JsonProperty("retainAsPublished")
    @Schema(description = "The Retain As Published flag")
    private final boolean retainAsPublished;

    @JsonProperty("noLocal")
    @Schema(description = "The No Local flag")
    private final boolean noLocal;

    /**
     * Null when the subscription carries no identifier; the value is stored and returned as given.
     */
    @JsonProperty("subscriptionIdentifier")
    @Schema(description = "The subscription identifier", nullable = true)
    @Nullable private final Integer subscriptionIdentifier;

    /**
     * A subscription to the topic filter with the given QoS and the default MQTT 5 options (retained
     * messages sent, not retain-as-published, local messages delivered, no identifier).
     */
    public Subscription(final @NotNull String topicFilter, final @NotNull Qos qos) {
        this(topicFilter, qos, RetainHandling.SEND, false, false, null);
    }

    /**
     * A subscription of the topic filter with QoS 0 and the default options, as a remove request
     * carries it (only its topic filter counts).
     */
    public static @NotNull Subscription fromTopic(final @NotNull String topicFilter) {
        return new Subscription(topicFilter, Qos.AT_MOST_ONCE);
    }

    /**
     * The same subscription with the flags in the order the session code passes them.
     */
    public Subscription(final @NotNull String topicFilter, final @NotNull Qos qos, final boolean noLocal,
                        final boolean retainAsPublished, final @NotNull RetainHandling retainHandling,
                        final @Nullable Integer subscriptionIdentifier) {
        // Java picks this overload by argument types: here the two booleans come right after qos.
        // A call such as (filter, qos, true, false, SEND, 7) sets noLocal to true and
        // retainAsPublished to false, and forwards them in the canonical order (retainHandling,
        // retainAsPublished, noLocal).
        this(topicFilter, qos, retainHandling, retainAsPublished, noLocal, subscriptionIdentifier);
    }

    /**
     * Canonical constructor that every other constructor reaches in the end; it stores all six
     * values as given, with no checks.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public Subscription(@JsonProperty("topicFilter") final @NotNull String topicFilter,
                        @JsonProperty("qos") final @NotNull Qos qos,
                        @JsonProperty("retainHandling") final @NotNull RetainHandling retainHandling,
                        @JsonProperty("retainAsPublished") final boolean retainAsPublished,
                        @JsonProperty("noLocal") final boolean noLocal,
                        @JsonProperty("subscriptionIdentifier") final @Nullable Integer subscriptionIdentifier) {
        this.topicFilter = topicFilter;
        this.qos = qos;
        this.retainHandling = retainHandling;
        this.retainAsPublished = retainAsPublished;
        this.noLocal = noLocal;
        this.subscriptionIdentifier = subscriptionIdentifier;
    }

    public @NotNull String getTopicFilter() {
        return topicFilter;
    }

    public @NotNull Qos getQos() {
        return qos;
    }

    public @NotNull RetainHandling getRetainHandling() {
        return retainHandling;
    }

    public boolean getRetainAsPublished() {
        return retainAsPublished;
    }

    public boolean getNoLocal() {
        return noLocal;
    }

    public @Nullable Integer getSubscriptionIdentifier() {
        return subscriptionIdentifier;
    }

    @JsonIgnore
    public @NotNull Qos getQoS() {
        return qos;
    }

    /**
     * isNoLocal and isRetainAsPublished return the same flags as getNoLocal and
     * getRetainAsPublished.
     */
    public boolean isNoLocal() {
        return noLocal;
    }

    public boolean isRetainAsPublished() {
        return retainAsPublished;
    }

    @JsonIgnore
    public @NotNull String getTopic() {
        return topicFilter;
    }

    /**
     * Orders subscriptions by their topic filter.
     */
    @Override
    public int compareTo(final @NotNull Subscription other) {
        // String.compareTo compares the filters character by character, so "a/b" sorts before
        // "a/c", and "a/+" sorts before "a/b" because '+' comes before 'b'. Two subscriptions to
        // the same filter compare as 0 even when their QoS or flags differ.
        return topicFilter.compareTo(other.topicFilter);
    }
}
