/*
 * A cluster request bundling an immutable set of session replication requests under a fixed type
 * name. It is built on AbstractWrappedRequest, parameterised with its own class.
 */
package session.request;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import cluster3.ClusterRequest;
import request.AbstractWrappedRequest;

public class ClientSessionPutAllRequest extends AbstractWrappedRequest<ClientSessionPutAllRequest>
        implements ClusterRequest {

    /**
     * Being a set, it holds no two elements that are equal under the element type's equals.
     */
    @NotNull
    private final ImmutableSet<ClientSessionReplicationRequest> sessions;

    public ClientSessionPutAllRequest(@NotNull final ImmutableSet<ClientSessionReplicationRequest> sessions) {
        this.sessions = sessions;
    }

    @Override
    public @NotNull String getRequestType() {
        return "ClientSessionPutAllRequest";
    }

    public @NotNull ImmutableSet<ClientSessionReplicationRequest> getSessions() {
        return sessions;
    }
}
