package clients;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Reads the details of a client: this node's part (the stored session, the live connection) and the
 * connection details from another node.
 */
public interface ClientDetailService {

    /** The connection details of the client from the node with the given id. */
    @NotNull ListenableFuture<ClientDetailResult> lookup(@NotNull String clientId, @NotNull String nodeId);

    /** The client's session as this node stores it. */
    @NotNull ConnectionResult getClientDetails(@NotNull String clientId);

    /** The details of the client's connection to this node. */
    @NotNull ClientDetailResult getConnectionDetails(@NotNull String clientId);
}
