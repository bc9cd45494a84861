/*
 * Carries one restored client session. The Builder collects the fields read from the file, and
 * build checks them once before copying them into the object's final fields. Session expiry,
 * export time and version must be given; the disconnection time defaults to 0 and the queue limit
 * may stay null.
 */
package com.hivemq.backup.imports.entity;

import config2.ConfigContext;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * The client-session element of a backup file. A restored session is a disconnected one, so it is
 * connected to no node.
 */
public class ClientSessionFromXML {

    private final @NotNull String clientID;
    private final long disconnectedSince;
    private final long sessionExpiry;
    /**
     * Null when no queue limit was given for the session. build refuses only a negative value, so
     * 0 is kept as given.
     */
    private final @Nullable Long queueLimit;
    private final long exportedAt;
    private final @NotNull String hivemqVersion;

    private ClientSessionFromXML(final @NotNull Builder builder) {
        this.clientID = builder.clientID;
        this.disconnectedSince = builder.disconnectedSince;
        // These Long fields unbox into primitives here. build has already refused them as null,
        // because otherwise this line would throw NullPointerException.
        this.sessionExpiry = builder.sessionExpiry;
        this.queueLimit = builder.queueLimit;
        this.exportedAt = builder.exportedAt;
        this.hivemqVersion = builder.hivemqVersion;
    }

    public @NotNull String getClientID() {
        return clientID;
    }

    public long getDisconnectedSince() {
        return disconnectedSince;
    }

    /**
     * @return the session expiry interval in seconds
     */
    public long getSessionExpiry() {
        return sessionExpiry;
    }

    public @Nullable Long getQueueLimit() {
        return queueLimit;
    }

    public long getExportedAt() {
        return exportedAt;
    }

    public @NotNull String getHivemqVersion() {
        return hivemqVersion;
    }

    public @NotNull String getConnectedNode() {
        return "";
    }

    public static class Builder {

        private final @NotNull ConfigContext context;
        private String clientID;
        private long disconnectedSince;
        /**
         * Boxed like exportedAt, so a missing value stays null and build can report it, while
         * disconnectedSince is a primitive that is 0 when never set.
         */
        private Long sessionExpiry;
        private @Nullable Long queueLimit;
        private Long exportedAt;
        private String hivemqVersion;

        public Builder(final @NotNull ConfigContext context) {
            this.context = context;
        }

        public @NotNull Builder clientID(final @NotNull String clientID) {
            this.clientID = clientID;
            return this;
        }

        public @NotNull Builder disconnectedSince(final long disconnectedSince) {
            this.disconnectedSince = disconnectedSince;
            return this;
        }

        public @NotNull Builder sessionExpiry(final long sessionExpiry) {
            this.sessionExpiry = sessionExpiry;
            return this;
        }

        /**
         * Takes a primitive, so a caller cannot pass a null limit; leaving this setter uncalled is
         * the only way to keep the limit null.
         */
        public @NotNull Builder queueLimit(final long queueLimit) {
            this.queueLimit = queueLimit;
            return this;
        }

        public @NotNull Builder exportedAt(final long exportedAt) {
            this.exportedAt = exportedAt;
            return this;
        }

        public @NotNull Builder hivemqVersion(final @NotNull String hivemqVersion) {
            this.hivemqVersion = hivemqVersion;
            return this;
        }

        /**
         * @throws NullPointerException     when client id, session expiry, export time or version is missing
         * @throws IllegalArgumentException when the client id is empty or a number is negative
         */
        public @NotNull ClientSessionFromXML build() {
            Preconditions.checkNotNull(clientID, "client id must be set");
            // Runs after the null check, so an absent id gets the NullPointerException and an
            // empty one the IllegalArgumentException.
            Preconditions.checkArgument(!clientID.isEmpty(), "client id must not be empty");
            Preconditions.checkNotNull(sessionExpiry, "session expiry must be set");
            // A session expiry of 0 passes; -1 fails with an IllegalArgumentException.
            Preconditions.checkArgument(sessionExpiry >= 0, "session expiry must not be negative");
            Preconditions.checkArgument(queueLimit == null || queueLimit >= 0, "queue limit must not be negative");
            Preconditions.checkNotNull(exportedAt, "exported-at must be set");
            Preconditions.checkNotNull(hivemqVersion, "hivemq version must be set");
            return new ClientSessionFromXML(this);
        }
    }
}
