/*
 * Declares the contract for a cluster coordination component: publishing state notifications,
 * tracking members by JGroups Address, joining, leaving and probing nodes by id, forwarding node
 * state with a response callback, and fetching a CheckResult for a node against license details.
 */
package cluster4;

import cluster3.ClusterStateNotification;
import license3.LicenseDetails;

import responses.ResponseCallback;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Set;

import org.jgroups.Address;

public interface ClusterManager2 {

    @NotNull
    ListenableFuture<Void> publish(ClusterStateNotification target);

    @NotNull
    ListenableFuture<Void> initialize();

    void setMemberState(Address address, boolean clean);

    void removeMember(Address address);

    void setMembers(Set<Address> topology);

    /**
     * Returns nothing; any answer arrives through the ResponseCallback.
     */
    void forwardMessage(String nodeId, ClusterNodeState message, ResponseCallback callback);

    @NotNull
    ListenableFuture<Void> joinCluster(@NotNull String nodeId);

    void leaveCluster(@NotNull String nodeId);

    boolean isKnownNode(String nodeId);

    boolean isCoordinator();

    boolean isReachable(String nodeId);

    @NotNull
    ListenableFuture<Void> shutdown();

    @NotNull
    ListenableFuture<CheckResult> fetchState(@NotNull String nodeId, @NotNull LicenseDetails details);
}
