/*
 * Stand-in for the extension SDK type Notification (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.controlcenter.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/** A notification that an extension shows on the control center dashboard. */
public interface Notification {

    @NotNull String getMessage();

    @NotNull Level getLevel();

    /** Severity of a notification; its number is the severity used by the dashboard. */
    enum Level {
        INFO(0),
        WARN(1),
        ERROR(2);

        private final int number;

        Level(final int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }
    }
}
