/*
 * Bundles an immutable set of ClientSessionReplicationRequest44 elements under its own type
 * string. Unlike ClientSessionPutAllRequest, it implements ClusterRequest directly and does not
 * extend AbstractWrappedRequest.
 */
package session.request;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import cluster3.ClusterRequest;

public class ClientSessionPutAllRequest44 implements ClusterRequest {

    @NotNull
    private final ImmutableSet<ClientSessionReplicationRequest44> sessions;

    public ClientSessionPutAllRequest44(@NotNull final ImmutableSet<ClientSessionReplicationRequest44> sessions) {
        this.sessions = sessions;
    }

    @Override
    public @NotNull String getRequestType() {
        return "ClientSessionPutAllRequest_4_4";
    }

    public @NotNull ImmutableSet<ClientSessionReplicationRequest44> getSessions() {
        return sessions;
    }
}
