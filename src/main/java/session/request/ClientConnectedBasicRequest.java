/*
 * An immutable keyed request recording a client connection: the clean-start flag, client ID, node
 * ID, a timestamp and optional connection data.
 */
package session.request;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import connection.ConnectionData;
import request.KeyedRequest;

public class ClientConnectedBasicRequest implements KeyedRequest {

    private final boolean cleanStart;
    @NotNull
    private final String clientId;
    @NotNull
    private final String nodeId;
    private final long timestamp;
    /**
     * Null when no connection data was supplied, and getConnectionInfo then returns null.
     */
    @Nullable
    private final ConnectionData connectionInfo;

    public ClientConnectedBasicRequest(final boolean cleanStart,
                                       final @NotNull String clientId,
                                       final @NotNull String nodeId,
                                       final long timestamp,
                                       final @Nullable ConnectionData connectionInfo) {
        this.cleanStart = cleanStart;
        this.clientId = clientId;
        this.nodeId = nodeId;
        this.timestamp = timestamp;
        this.connectionInfo = connectionInfo;
    }

    /**
     * Reports the same type string as ClientConnectedRequest, which carries an extra
     * session-expiry field, so the type string alone does not tell the two apart.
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

    /**
     * The client ID is also the request name, so requests for one client share a name.
     */
    @Override
    public @NotNull String getRequestName() {
        return clientId;
    }
}
