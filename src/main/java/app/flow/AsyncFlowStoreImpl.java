/*
 * Routes each message-flow read and write either to this node's FlowStore or, as a cluster
 * request, to the node that the bucket registry names for the client. Local work is submitted to
 * the keyed executor under the client id, so getPacketIds, setIds, removeClient, fetchFlow and
 * clearFlow all reach a client's entry through the same key. Remote reads come back as a
 * PacketIdResult and are unwrapped to the bare id set. fetchFlow and clearFlow answer requests
 * from other nodes and work on the local store directly. fetchIncomingMessages runs once per
 * bucket on the bucket executor and filters the local store by bucket and by responsible node.
 */
package app.flow;

import bucket.BucketRegistry;
import callback.FutureResponseCallback;
import cluster4.ResultHolder;
import cluster5.ClusterMessenger;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import delegating.DelegatingCallback;
import delegating.DelegatingVoidCallback;
import ixvenia.IxveNiaPollAllRequest;
import ixvenia.IxveNiaPutRequest;
import matcher.ExecutorProvider;
import matcher.KeyedExecutor;
import qualifiers.ClusterQualifier;

import javax.inject.Inject;
import java.util.Map;

/**
 * The message flow of the cluster. Each client's flow lives on the node that the cluster bucket
 * registry makes responsible for the client: there it is read and written in the local
 * {@link FlowStore} on the client's single-writer lane; from any other node the request goes to
 * that node, whose handlers call this store in turn.
 */
public class AsyncFlowStoreImpl implements AsyncFlowStore {

    private final @NotNull FlowStore store;
    private final @NotNull ExecutorProvider executorProvider;
    /**
     * Taken once from the provider in the constructor; every per-client task in this class is
     * submitted through it, keyed by the client id.
     */
    private final @NotNull KeyedExecutor keyedExecutor;
    private final @NotNull ClusterMessenger clusterMessenger;
    private final @NotNull BucketRegistry bucketRegistry;

    @Inject
    public AsyncFlowStoreImpl(final @NotNull FlowStore store,
                              final @NotNull ExecutorProvider executorProvider,
                              final @NotNull ClusterMessenger clusterMessenger,
                              final @ClusterQualifier @NotNull BucketRegistry bucketRegistry) {
        this.store = store;
        this.executorProvider = executorProvider;
        this.keyedExecutor = executorProvider.getKeyedExecutor();
        this.clusterMessenger = clusterMessenger;
        this.bucketRegistry = bucketRegistry;
    }

    /**
     * Compares the registry's owner with the messenger's cluster name. An owner of null is also
     * treated as local, so in that case the store on this node is used.
     */
    private boolean isLocal(final @NotNull String clientId) {
        final String node = bucketRegistry.getResponsibleNode(clientId);
        return node == null || node.equals(clusterMessenger.getClusterName());
    }

    @Override
    public @NotNull ListenableFuture<ImmutableSet<Integer>> getPacketIds(final @NotNull String clientId) {
        if (isLocal(clientId)) {
            // Reads under the client's key; the store gives an empty set for a client it does not
            // know.
            return keyedExecutor.submit(clientId, bucket -> store.get(clientId), "message-flow-get");
        }
        // Sends the request type that fetchFlow answers, and expects the answer as a
        // PacketIdResult.
        final ListenableFuture<PacketIdResult> result = clusterMessenger
                .sendRequestAsync(new IxveNiaPollAllRequest(clientId), bucketRegistry.getResponsibleNode(clientId), PacketIdResult.class)
                .submit(new DelegatingCallback(this));
        // Unwraps the answer to the id set on the completing thread, since this step only reads a
        // field.
        return Futures.transform(result, PacketIdResult::getPacketIds, MoreExecutors.directExecutor());
    }

    @Override
    public @NotNull ListenableFuture<Void> setIds(final @NotNull String clientId, final @NotNull ImmutableSet<Integer> packetIds) {
        if (isLocal(clientId)) {
            // An empty set makes the store drop the client, so setIds with no ids also works as a
            // removal.
            return keyedExecutor.submit(clientId, bucket -> {
                store.put(clientId, packetIds);
                return null;
            }, "message-flow-put");
        }
        // The remote node gets the client id and the ids together in one ClientPacketIds. The
        // future carries no value and completes once the request is answered.
        return clusterMessenger
                .sendRequestAsync(new IxveNiaPutRequest(new ClientPacketIds(clientId, packetIds)), bucketRegistry.getResponsibleNode(clientId), Void.class)
                .submit(new DelegatingVoidCallback(this));
    }

    /**
     * Answers a poll for a client's flow from this node's store.
     */
    public void fetchFlow(final @NotNull IxveNiaPollAllRequest request,
                          final @NotNull FutureResponseCallback<PacketIdResult, IxveNiaPollAllRequest> callback) {
        // Uses the request's name as the client key, the same key that getPacketIds uses locally,
        // so this read shares the client's lane with local reads and writes.
        final ListenableFuture<ImmutableSet<Integer>> ids =
                keyedExecutor.submit(request.getName(), bucket -> store.get(request.getName()), "message-flow-get");
        // Completes the callback's future with the ids wrapped in PacketIdResult, the type that
        // getPacketIds unwraps on the requesting node.
        callback.getFuture().setFuture(Futures.transform(ids, PacketIdResult::new, MoreExecutors.directExecutor()));
    }

    /**
     * Writes a client's flow that a put request carries into this node's store.
     */
    public void clearFlow(final @NotNull IxveNiaPutRequest request,
                          final @NotNull FutureResponseCallback<Void, IxveNiaPutRequest> callback) {
        final ClientPacketIds flow = request.getMessage();
        // Stores the carried ids under the carried client id on that client's lane. As in setIds,
        // an empty set removes the client.
        callback.getFuture().setFuture(keyedExecutor.submit(flow.getClientId(), bucket -> {
            store.put(flow.getClientId(), flow.getPacketIds());
            return null;
        }, "message-flow-put"));
    }

    @Override
    public @NotNull ListenableFuture<Void> removeClient(final @NotNull String clientId) {
        // The local entry is removed first on every node, whether or not this node is responsible
        // for the client.
        final ListenableFuture<Void> removed = keyedExecutor.submit(clientId, bucket -> {
            store.remove(clientId);
            return null;
        }, "message-flow-remove");
        if (isLocal(clientId)) {
            return removed;
        }
        // When another node owns the client, the removal is then carried there as an empty set,
        // which that node's store treats as a removal. If the local removal fails, nothing is sent
        // and the returned future fails.
        return Futures.transformAsync(removed, ignored -> setIds(clientId, ImmutableSet.of()), MoreExecutors.directExecutor());
    }

    @Override
    public @NotNull ListenableFuture<Void> clearAll() {
        // Clears only this node's store, right away and outside the keyed executor, and returns a
        // future that is already complete; other nodes keep their flows.
        store.clear();
        return Futures.immediateFuture(null);
    }

    /**
     * Puts into the holder the flows of the clients in the holder's bucket that the given node
     * is responsible for.
     */
    @Override
    public @NotNull ListenableFuture<Void> fetchIncomingMessages(final @NotNull ResultHolder<ImmutableSet<ClientPacketIds>> resultHolder,
                                                                final @NotNull String node) {
        // Runs on the bucket executor for the holder's id; the task compares the bucket it is
        // given against each client's bucket.
        return executorProvider.getBucketExecutor().executeForBucket(resultHolder.getId(), bucket -> {
            final ImmutableSet.Builder<ClientPacketIds> flows = ImmutableSet.builder();
            // Scans a copy of the whole store and keeps an entry only when bucketOf maps the
            // client to this bucket and the registry names the given node. Example: client a is in
            // bucket 3 and owned by n1, and client b is in bucket 3 and owned by n2; a call for
            // bucket 3 and n1 yields only a.
            for (final Map.Entry<String, ImmutableSet<Integer>> entry : store.getAll().entrySet()) {
                if (executorProvider.bucketOf(entry.getKey()) == bucket
                        && node.equals(bucketRegistry.getResponsibleNode(entry.getKey()))) {
                    flows.add(new ClientPacketIds(entry.getKey(), entry.getValue()));
                }
            }
            // The holder gets the collected set, which is empty when no client matches; the
            // returned future carries no value.
            resultHolder.setValue(flows.build());
            return null;
        }, "message-flow-fetch");
    }
}
