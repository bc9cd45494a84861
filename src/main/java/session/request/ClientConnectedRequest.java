/*
 * An immutable keyed request recording a client connection with the same fields as
 * ClientConnectedBasicRequest plus an optional session-expiry interval.
 */
package session.request;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import connection.ConnectionData;
import request.KeyedRequest;

public class ClientConnectedRequest implements KeyedRequest {

    private final boolean cleanStart;
    @NotNull
    private final String clientId;
    @NotNull
    private final String nodeId;
    private final long timestamp;
    @Nullable
    private final ConnectionData connectionInfo;
    /**
     * Boxed Long so it can be null, which is distinct from every numeric value including zero; a
     * caller must check for null before unboxing.
     */
    @Nullable
    private final Long sessionExpiryInterval;

    public ClientConnectedRequest(final boolean cleanStart,
                                  final @NotNull String clientId,
                                  final @NotNull String nodeId,
                                  final long timestamp,
                                  final @Nullable ConnectionData connectionInfo,
                                  final @Nullable Long sessionExpiryInterval) {
        this.cleanStart = cleanStart;
        this.clientId = clientId;
        this.nodeId = nodeId;
        this.timestamp = timestamp;
        this.connectionInfo = connectionInfo;
        this.sessionExpiryInterval = sessionExpiryInterval;
    }

    /**
     * This string is also reported by ClientConnectedBasicRequest, so a reader keyed on type sees
     * both classes under one name.
     */
    @Override
    public @NotNull String getRequestType() {
        return "ClientConnectedRequest";
    }

    public boolean isCleanStart() {
        return cleanStart;
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public @NotNull String getNodeId() {
        return nodeId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public @Nullable ConnectionData getConnectionInfo() {
        return connectionInfo;
    }

    public @Nullable Long getSessionExpiryInterval() {
        return sessionExpiryInterval;
    }

    /**
     * The client ID doubles as the request name, so two requests for the same client report the
     * same name.
     */
    @Override
    public @NotNull String getRequestName() {
        return clientId;
    }
}
