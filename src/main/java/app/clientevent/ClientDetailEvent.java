/*
 * Holds one client event as an immutable dashboard row: a timestamp, a DetailEventType and a
 * detail string. fromClientEvent converts an SDK ClientEvent by mapping its type through
 * DetailEventType. Each constant there pairs one ClientEventType with a display label, and
 * toString returns that label. getSortKey exposes the timestamp as the value dashboard code orders
 * rows by.
 */
package app.clientevent;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.clientevent.ClientEvent;
import com.hivemq.extension.sdk.api.services.clientevent.ClientEventType;

import dashboard.DashboardItem;

public class ClientDetailEvent implements DashboardItem {
    public ClientDetailEvent(long timestamp, @NotNull DetailEventType type, @NotNull String detail) {
        this.timestamp = timestamp;
        this.type = type;
        this.detail = detail;
    }

    private final long timestamp;
    public @NotNull Long getTimestamp() {
        return timestamp;
    }

    @NotNull
    private final DetailEventType type;

    public static ClientDetailEvent fromClientEvent(ClientEvent event) {
        return new ClientDetailEvent(event.getTimestamp(),
                DetailEventType.fromClientEventType(event.getType()), event.getDetail());
    }

    @NotNull
    private final String detail;

    public @NotNull String getDetail() {
        return detail;
    }

    public @NotNull DetailEventType getType() {
        return type;
    }

    public enum DetailEventType {
        CONNECT_SUCCEEDED(ClientEventType.CONNECT_SUCCEEDED, "Successful Connection"),
        CONNECT_FAILED(ClientEventType.CONNECT_FAILED, "Failed Connection"),
        DISCONNECT_BY_CLIENT_GRACEFUL(ClientEventType.DISCONNECT_BY_CLIENT_GRACEFUL, "Graceful Disconnection"),
        DISCONNECT_BY_CLIENT_UNGRACEFUL(ClientEventType.DISCONNECT_BY_CLIENT_UNGRACEFUL, "Ungraceful Disconnection"),
        DISCONNECT_BY_SERVER(ClientEventType.DISCONNECT_BY_SERVER, "Server Disconnection"),
        SESSION_REMOVED(ClientEventType.SESSION_REMOVED, "Session Removed"),
        OVERLOAD_PROTECTION_ON(ClientEventType.OVERLOAD_PROTECTION_ON, "Overload Protection On"),
        OVERLOAD_PROTECTION_OFF(ClientEventType.OVERLOAD_PROTECTION_OFF, "Overload Protection Off");

        /**
         * values() returns a new array on every call, so it is cached once here for the lookup
         * loop.
         */
        private static final @NotNull DetailEventType @NotNull [] VALUES = DetailEventType.values();

        private final @NotNull ClientEventType clientEventType;
        private final @NotNull String label;

        DetailEventType(final @NotNull ClientEventType clientEventType,
                        final @NotNull String label) {
            this.clientEventType = clientEventType;
            this.label = label;
        }

        public static @NotNull DetailEventType
        fromClientEventType(final @NotNull ClientEventType type) {
            // Linear scan over the constants. An SDK type with no matching constant throws
            // IllegalArgumentException, so fromClientEvent fails for such an event instead of
            // returning a row.
            for (final DetailEventType t : VALUES) {
                if (t.clientEventType.equals(type)) {
                    return t;
                }
            }
            throw new IllegalArgumentException("Could not find ClientDetailEventType for ClientEventType: " + type);
        }

        /**
         * Returns the label rather than the constant name, so sorting on getType().toString()
         * orders by label text. For example, "Failed Connection" comes before "Graceful
         * Disconnection".
         */
        @Override
        public @NotNull String toString() {
            return this.label;
        }

        public @NotNull ClientEventType getClientEventType() {
            return this.clientEventType;
        }

        public @NotNull String getLabel() {
            return this.label;
        }
    }

    @NotNull
    @Override
    public Comparable getSortKey() {
        // The boxed timestamp from getTimestamp is the Comparable key, so rows sort
        // chronologically.
        return getTimestamp();
    }

}
