/*
 * Holds the same six fields as ClientConnectedRequest and exposes them through the same getters.
 * It is not a subclass of that class and differs only in the type string it reports.
 */
package session.request;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import connection.ConnectionData;
import request.KeyedRequest;

public class ClientConnectedRequest44 implements KeyedRequest {

    private final boolean cleanStart;
    @NotNull
    private final String clientId;
    @NotNull
    private final String nodeId;
    private final long timestamp;
    @Nullable
    private final ConnectionData connectionInfo;
    /**
     * Null means no interval was given; getSessionExpiryInterval returns it as is, so unboxing a
     * null result throws NullPointerException.
     */
    @Nullable
    private final Long sessionExpiryInterval;

    public ClientConnectedRequest44(final boolean cleanStart,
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

    @Override
    public @NotNull String getRequestType() {
        // This string is the only thing that separates it from ClientConnectedRequest by type; if
        // it were changed to match, the two would report the same type.
        return "ClientConnectedRequest_4_4";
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

    @Override
    public @NotNull String getRequestName() {
        return clientId;
    }
}
