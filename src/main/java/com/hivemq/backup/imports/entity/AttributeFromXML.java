/*
 * Holds one restored session attribute, built through its Builder. The Builder checks the required
 * fields and caps the value size at a maximum read from the configuration when the builder is
 * made. The object keeps the key as it stood in the file and decodes it only when getKeyDecoded is
 * called.
 */
package com.hivemq.backup.imports.entity;

import config2.ConfigContext;
import config2.ConfigurationDefaults;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A session attribute element of a client session in a backup file. The key is Base64 encoded
 * there.
 */
public class AttributeFromXML {

    private final @NotNull String clientId;
    private final @NotNull String hivemqVersion;
    private final @NotNull String key;
    private final byte @NotNull [] value;
    private final long timestamp;

    private AttributeFromXML(final @NotNull Builder builder) {
        this.clientId = builder.clientId;
        this.hivemqVersion = builder.hivemqVersion;
        this.key = builder.key;
        this.value = builder.value;
        this.timestamp = builder.timestamp;
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public @NotNull String getHivemqVersion() {
        return hivemqVersion;
    }

    public @NotNull String getKey() {
        return key;
    }

    public @NotNull String getKeyDecoded() {
        // Base64Text.text returns null only for a null key. Text that is not valid Base64 makes
        // the JDK decoder throw IllegalArgumentException instead of reaching the fallback.
        final String decoded = Base64Text.text(key);
        return decoded == null ? key : decoded;
    }

    public byte @NotNull [] getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public static class Builder {

        /**
         * Read once from the configuration in the constructor, so a later change of the setting
         * does not reach this builder.
         */
        private final int valueMaxSize;
        private String clientId;
        private String hivemqVersion;
        private String key;
        private byte[] value;
        /**
         * Boxed so that build can tell a timestamp that was never set from one set to 0.
         */
        private Long timestamp;

        public Builder(final @NotNull ConfigContext context) {
            this.valueMaxSize = context.getConfigReader().getInt(ConfigurationDefaults.connectionAttributeValueMaxSize);
        }

        public @NotNull Builder clientId(final @NotNull String clientId) {
            this.clientId = clientId;
            return this;
        }

        public @NotNull Builder hivemqVersion(final @NotNull String hivemqVersion) {
            this.hivemqVersion = hivemqVersion;
            return this;
        }

        public @NotNull Builder key(final @NotNull String key) {
            this.key = key;
            return this;
        }

        public @NotNull Builder value(final byte @NotNull [] value) {
            this.value = value;
            return this;
        }

        public @NotNull Builder timestamp(final long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public @NotNull Builder exportedAt(final long exportedAt) {
            return this;
        }

        /**
         * @throws NullPointerException     when client id, key, value or timestamp is missing
         * @throws IllegalArgumentException when the value is larger than the configured maximum
         */
        public @NotNull AttributeFromXML build() {
            // The null checks run before the size check, so a missing value is reported with its
            // message before value.length is touched.
            Preconditions.checkNotNull(clientId, "client id must be set");
            Preconditions.checkNotNull(key, "key must be set");
            Preconditions.checkNotNull(value, "value must be set");
            Preconditions.checkNotNull(timestamp, "timestamp must be set");
            // The bound is inclusive: with a maximum of 1024, a 1024-byte value passes and a
            // 1025-byte value is refused.
            Preconditions.checkArgument(value.length <= valueMaxSize,
                    "value of attribute must not be larger than %s bytes", valueMaxSize);
            return new AttributeFromXML(this);
        }
    }
}
