/*
 * Gives each broker client event type a stable small index, its ordinal, so an event kind can be
 * stored as one byte and turned back into a kind when read.
 */
package app.clientevents;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.clientevent.ClientEventType;

public enum ClientEventKind {
    CONNECT_SUCCEEDED(ClientEventType.CONNECT_SUCCEEDED),
    CONNECT_FAILED(ClientEventType.CONNECT_FAILED),
    DISCONNECT_BY_CLIENT_GRACEFUL(ClientEventType.DISCONNECT_BY_CLIENT_GRACEFUL),
    DISCONNECT_BY_CLIENT_UNGRACEFUL(ClientEventType.DISCONNECT_BY_CLIENT_UNGRACEFUL),
    DISCONNECT_BY_SERVER(ClientEventType.DISCONNECT_BY_SERVER),
    SESSION_REMOVED(ClientEventType.SESSION_REMOVED),
    OVERLOAD_PROTECTION_ON(ClientEventType.OVERLOAD_PROTECTION_ON),
    OVERLOAD_PROTECTION_OFF(ClientEventType.OVERLOAD_PROTECTION_OFF);

    /**
     * Cached once because values() returns a new array on every call, and fromIndex reads from it.
     */
    private static final ClientEventKind @NotNull [] VALUES = values();
    @NotNull
    private final ClientEventType type;

    ClientEventKind(final @NotNull ClientEventType type) {
        this.type = type;
    }

    public @NotNull ClientEventType getType() {
        return type;
    }

    /**
     * Stored bytes hold this ordinal, so reordering or inserting constants changes how existing
     * data decodes.
     */
    public int getIndex() {
        return ordinal();    }

    /**
     * Any index outside 0 to 7 throws ArrayIndexOutOfBoundsException.
     */
    public static @NotNull ClientEventKind fromIndex(final int idx) {
        return VALUES[idx];
    }
}
