/*
 * Bundles many per-client session replication entries into one cluster request. It is not a
 * KeyedRequest, so it has no request name.
 */
package replication.clientsession;

import cluster3.ClusterRequest;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ClientSessionPutAllRequestV43 implements ClusterRequest {

    @NotNull
    private final ImmutableSet<ClientSessionReplicationRequestV43> sessions;

    public ClientSessionPutAllRequestV43(@NotNull final ImmutableSet<ClientSessionReplicationRequestV43> sessions) {
        // The set is a Guava ImmutableSet, so entries that are equal are held once and the set
        // cannot change after construction.
        this.sessions = sessions;
    }

    @NotNull
    @Override
    public String getRequestType() {
        return "ClientSessionPutAllRequest_4_3";
    }

    @NotNull
    public ImmutableSet<ClientSessionReplicationRequestV43> getSessions() {
        return sessions;
    }
}
