/*
 * Describes one subscription of a client session from a backup file as an immutable value that can
 * only be made through its Builder. The caller sets the values read from the file on the builder.
 * build then checks that client id, topic and qos are present and that qos and retain handling lie
 * in 0 to 2. It next decodes the topic from Base64 when base64Topic was set and hands the result
 * to the private constructor. A failed check throws, so a built instance holds a non-empty topic
 * and in-range qos and retain handling.
 */
package com.hivemq.backup.imports.entity;

import config2.ConfigContext;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * A subscription element of a client session in a backup file. The topic is Base64 encoded there
 * when topic-base64 is true.
 */
public class SubscriptionFromXML {

    private final @NotNull String clientId;
    private final @NotNull String hivemqVersion;
    private final @NotNull String topic;
    private final int qos;
    private final boolean noLocal;
    private final boolean retainAsPublished;
    private final int retainHandling;
    private final @Nullable Integer subscriptionIdentifier;
    private final @Nullable Long exportedAt;

    /**
     * Takes the topic apart from the builder because build has already decoded it, while the
     * builder keeps the raw topicFilter.
     */
    private SubscriptionFromXML(final @NotNull Builder builder, final @NotNull String topic) {
        this.clientId = builder.clientId;
        this.hivemqVersion = builder.hivemqVersion;
        this.topic = topic;
        this.qos = builder.qos;
        this.noLocal = builder.noLocal;
        this.retainAsPublished = builder.retainAsPublished;
        this.retainHandling = builder.retainHandling;
        this.subscriptionIdentifier = builder.subscriptionIdentifier;
        this.exportedAt = builder.exportedAt;
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public @NotNull String getHivemqVersion() {
        return hivemqVersion;
    }

    public @NotNull String getTopic() {
        return topic;
    }

    public int getQos() {
        return qos;
    }

    public boolean isNoLocal() {
        return noLocal;
    }

    public boolean isRetainAsPublished() {
        return retainAsPublished;
    }

    public int getRetainHandling() {
        return retainHandling;
    }

    public @Nullable Integer getSubscriptionIdentifier() {
        return subscriptionIdentifier;
    }

    public @Nullable Long getExportedAt() {
        return exportedAt;
    }

    public static class Builder {

        private final @NotNull ConfigContext context;
        private String clientId;
        private String hivemqVersion;
        private boolean base64Topic;
        private String topicFilter;
        /**
         * Boxed so build can tell an unset qos from qos 0.
         */
        private Integer qos;
        private boolean noLocal;
        private boolean retainAsPublished;
        /**
         * An unset retain handling stays 0 and passes the range check.
         */
        private int retainHandling;
        /**
         * Stays null unless subscriptionIdentifier is called; exportedAt behaves the same way.
         */
        private @Nullable Integer subscriptionIdentifier;
        private @Nullable Long exportedAt;

        public Builder(final @NotNull ConfigContext context) {
            this.context = context;
        }

        public @NotNull Builder clientId(final @NotNull String clientId) {
            this.clientId = clientId;
            return this;
        }

        public @NotNull Builder hivemqVersion(final @NotNull String hivemqVersion) {
            this.hivemqVersion = hivemqVersion;
            return this;
        }

        public @NotNull Builder base64Topic(final boolean base64Topic) {
            this.base64Topic = base64Topic;
            return this;
        }

        public @NotNull Builder topicFilter(final @NotNull String topicFilter) {
            this.topicFilter = topicFilter;
            return this;
        }

        public @NotNull Builder qos(final int qos) {
            this.qos = qos;
            return this;
        }

        public @NotNull Builder noLocal(final boolean noLocal) {
            this.noLocal = noLocal;
            return this;
        }

        public @NotNull Builder retainAsPublished(final boolean retainAsPublished) {
            this.retainAsPublished = retainAsPublished;
            return this;
        }

        public @NotNull Builder retainHandling(final int retainHandling) {
            this.retainHandling = retainHandling;
            return this;
        }

        public @NotNull Builder subscriptionIdentifier(final int subscriptionIdentifier) {
            this.subscriptionIdentifier = subscriptionIdentifier;
            return this;
        }

        public @NotNull Builder exportedAt(final long exportedAt) {
            this.exportedAt = exportedAt;
            return this;
        }

        /**
         * @throws NullPointerException     when client id, topic or qos is missing
         * @throws IllegalArgumentException when the topic is empty, or qos or retain handling is out of range
         */
        public @NotNull SubscriptionFromXML build() {
            Preconditions.checkNotNull(clientId, "client id must be set");
            Preconditions.checkNotNull(topicFilter, "topic must be set");
            // Checked before the range test on the next line, whose unboxing of a null qos would
            // otherwise throw a NullPointerException without this message.
            Preconditions.checkNotNull(qos, "qos must be set");
            Preconditions.checkArgument(qos >= 0 && qos <= 2, "qos must be 0, 1 or 2");
            // For example, qos 3 or retain handling -1 stops here with an IllegalArgumentException
            // before any decoding is done.
            Preconditions.checkArgument(retainHandling >= 0 && retainHandling <= 2, "retain handling must be 0, 1 or 2");
            // Decoding comes after the other checks; with base64Topic false the filter is used
            // exactly as given.
            final String topic = base64Topic ? Base64Text.text(topicFilter) : topicFilter;
            // Rejects both a null result from Base64Text.text and an empty string, so an empty
            // filter fails here too.
            Preconditions.checkArgument(topic != null && !topic.isEmpty(), "topic must not be empty");
            return new SubscriptionFromXML(this, topic);
        }
    }
}
