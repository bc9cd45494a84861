/*
 * An immutable cluster message asking for a client disconnect. It holds the client ID, a force
 * flag, a DisconnectSource, an optional session ID and a timestamp, and optionally a
 * DisconnectReason and notes. The five-argument constructor leaves the last two null, and the
 * seven-argument one sets every field.
 */
package session.request;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.clientsession.ClientSessionPersistence.DisconnectSource;
import disconnect.DisconnectReason;
import request.ClusterMessage;

public class ForceClientDisconnectRequest implements ClusterMessage {

    @NotNull
    private final String clientId;
    private final boolean forceDisconnect;
    /**
     * The field named reason holds a DisconnectSource, returned by getReason; the DisconnectReason
     * value lives in connectionInfo instead.
     */
    @NotNull
    private final DisconnectSource reason;
    /**
     * Optional in both constructors and stored as given, so getSessionId may return null.
     */
    @Nullable
    private final String sessionId;
    private final long timestamp;
    /**
     * Holds a DisconnectReason despite its name, and getConnectionInfo returns it; it is null
     * whenever the five-argument constructor was used.
     */
    @Nullable
    private final DisconnectReason connectionInfo;
    @Nullable
    private final String notes;

    public ForceClientDisconnectRequest(@NotNull final String clientId,
                                        final boolean forceDisconnect,
                                        @NotNull final DisconnectSource reason,
                                        @Nullable final String sessionId,
                                        final long timestamp) {
        this.clientId = clientId;
        this.forceDisconnect = forceDisconnect;
        this.reason = reason;
        this.sessionId = sessionId;
        this.timestamp = timestamp;
        // Both optional fields must be set to null explicitly, because every final field has to be
        // assigned in every constructor.
        this.connectionInfo = null;
        this.notes = null;
    }

    public ForceClientDisconnectRequest(@NotNull final String clientId,
                                        final boolean forceDisconnect,
                                        @NotNull final DisconnectSource reason,
                                        @Nullable final String sessionId,
                                        final long timestamp,
                                        @Nullable final DisconnectReason connectionInfo,
                                        @Nullable final String notes) {
        this.clientId = clientId;
        this.forceDisconnect = forceDisconnect;
        this.reason = reason;
        this.sessionId = sessionId;
        this.timestamp = timestamp;
        this.connectionInfo = connectionInfo;
        this.notes = notes;
    }

    @Override
    public @NotNull String getRequestType() {
        return "ForceClientDisconnectRequest";
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public boolean isForce() {
        return forceDisconnect;
    }

    public @Nullable String getSessionId() {
        return sessionId;
    }

    public @NotNull DisconnectSource getReason() {
        return reason;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public @Nullable DisconnectReason getConnectionInfo() {
        return connectionInfo;
    }

    public @Nullable String getNotes() {
        return notes;
    }
}
