/*
 * Answers a cluster request for stored publishes of a shared name. It starts two queries at once:
 * a fetch of count publishes from offset, which also receives the sender, and a comparison of the
 * sender's node version with "4.1.0". The two futures are joined, and the joined future returns
 * the fetched list as it is, except that a null list turns into an empty one in a single case.
 * Keyed requests and plain cluster messages both go to handleRequest through a cast.
 */
package handler;

import handler.AbstractDataPresenter;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import clientqueue.AsyncPersistence;
import cluster4.ClusterStore;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import publish.PublishMessage;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import bucket.BucketRegistry;
import request.ClusterMessage;
import request.KeyedRequest;
import app.runtime.ClassRegistry;
import replication.wrapper.SharedMessagesRequestWrapper;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetainedMessagesRequestHandler extends AbstractDataPresenter {
    private static @NotNull final Logger logger = LoggerFactory.getLogger(RetainedMessagesRequestHandler.class);

    private final @NotNull AsyncPersistence messageService;
    private final @NotNull ClusterStore nodeVersionService;

    @Inject
    RetainedMessagesRequestHandler(final @NotNull @ClusterQualifier BucketRegistry clusterRegistry,
                                   final @NotNull @ClusterStoreQualifier BucketRegistry clusterStoreRegistry,
                                   final @NotNull ClusterIdGenerator idGenerator,
                                   final @NotNull ClusterContext clusterContext,
                                   final @NotNull AsyncPersistence messageService,
                                   final @NotNull ClusterStore nodeVersionService) {
        // The superclass receives the serializer and a direct executor, so work scheduled on that
        // executor runs on the completing thread rather than on a pool.
        super(clusterRegistry, clusterStoreRegistry, idGenerator, clusterContext.getSerializer().get(), logger, MoreExecutors.directExecutor());
        this.messageService = messageService;
        this.nodeVersionService = nodeVersionService;
    }

    public @NotNull ListenableFuture<ImmutableList<PublishMessage>> handleRequest(final @NotNull SharedMessagesRequestWrapper clusterRequest, final @NotNull String sender) {
        // Unlike the fetch by id array, this one passes the sender along with count and offset;
        // both queries are issued before either is awaited, so they overlap.
        final ListenableFuture<ImmutableList<PublishMessage>> resultQ = messageService.fetchPublishes(clusterRequest.getSharedName(),
            clusterRequest.getCount(), clusterRequest.getOffset(), sender);
        final ListenableFuture<Integer> comparatorQ = nodeVersionService.compareNodeVersionAsync(sender, "4.1.0", MoreExecutors.directExecutor());

        // whenAllComplete waits for both futures even if one fails; get() then rethrows that
        // failure and the returned future fails. The direct executor runs this callable on the
        // thread completing the later future.
        return Futures.whenAllComplete(resultQ, comparatorQ).call(() -> {
            // Example: a comparison of -1 with a null list yields an empty list; -1 with a
            // non-empty list yields that list, and 0 or above returns the fetch result untouched,
            // null included.
            final Integer result = comparatorQ.get();
            final ImmutableList<PublishMessage> list = resultQ.get();

            // a missing result becomes an empty list when the version comparison is negative
            if (list == null && (result < 0)) {
                return ImmutableList.of();
            } else {
                return list;
            }
        }, MoreExecutors.directExecutor());
    }

    @Override
    protected @NotNull Class<ImmutableList<PublishMessage>> getResultType() {
        // The list's element type comes from the shared class registry because a generic list type
        // has no class literal.
        return ClassRegistry.publishListType();
    }

    @Override
    public @NotNull ListenableFuture<ImmutableList<PublishMessage>> handleKeyed(@NotNull final KeyedRequest clusterRequest, final @NotNull String sender) {
        // A keyed request of any other runtime type fails this cast with ClassCastException before
        // either query starts.
        return handleRequest((SharedMessagesRequestWrapper)clusterRequest, sender);
    }

    @Override
    public @NotNull ListenableFuture<ImmutableList<PublishMessage>> handleMessage(@NotNull final ClusterMessage clusterRequest, final @NotNull String sender) {
        return handleRequest((SharedMessagesRequestWrapper)clusterRequest, sender);
    }
}
