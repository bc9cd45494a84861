package com.hivemq.backup.format;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * The queued-message element of a backup file.
 */
public final class QueuedMessageXML {

    private QueuedMessageXML() {
    }

    /**
     * The kind of a queued message, written as the text of its type element.
     */
    public enum QueuedMessageType {
        PUBLISH("publish"),
        PUBREL("pubrel");

        private final @NotNull String name;

        QueuedMessageType(final @NotNull String name) {
            this.name = name;
        }

        public @NotNull String getName() {
            return name;
        }

        /**
         * @return the type written as this name, or null for any other name
         */
        public static @Nullable QueuedMessageType fromName(final @NotNull String name) {
            for (final QueuedMessageType type : values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }
}
