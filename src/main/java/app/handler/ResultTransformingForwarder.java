/*
 * Answers a shared-messages request by fetching stored publishes from the asynchronous persistence
 * layer and wrapping them in a PublishMessageList. The class extends the result-returning
 * forwarder base, wired from the bucket registries, id generator, serializer, logger and a direct
 * executor, and reports PublishMessageList as its result class. forwardMessage and forwardRequest
 * cast to the shared-messages request and call forward. forward asks fetchPublishes for the shared
 * name, count, offset and requesting node id, then converts the resulting list without blocking.
 */
package app.handler;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import forwarding.AbstractResultRequestForwarder;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import clientqueue.AsyncPersistence;
import bucket.BucketRegistry;
import publish.PublishMessage;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import replication.queue.PublishMessageList;
import replication.queue.SharedMessagesRequest;
import request.ClusterMessage;
import request.KeyedRequest;

public class ResultTransformingForwarder extends AbstractResultRequestForwarder {

    @NotNull
    private final static Logger logger = LoggerFactory.getLogger(ResultTransformingForwarder.class);

    @NotNull
    private final AsyncPersistence delegate;

    @Inject
    ResultTransformingForwarder(
                                @ClusterQualifier @NotNull final BucketRegistry clusterBucketRegistry,
                                @ClusterStoreQualifier @NotNull final BucketRegistry storeBucketRegistry,
                                @NotNull final ClusterIdGenerator clusterIdGenerator,
                                @NotNull final ClusterContext clusterContext,
                                @NotNull final AsyncPersistence delegate) {
        super(clusterBucketRegistry,
                storeBucketRegistry,
                clusterIdGenerator,
                clusterContext.getSerializer().getInstance(),
                logger,
                MoreExecutors.directExecutor());
        this.delegate = delegate;
    }

    @NotNull
    public ListenableFuture<PublishMessageList> forward(
            @NotNull final SharedMessagesRequest request,
            @NotNull final String nodeId) {
        // The shared name, count, offset and node id are passed in that order; the persistence
        // layer decides what count and offset select.
        final ListenableFuture<com.google.common.collect.ImmutableList<PublishMessage>> publishesFuture =
                delegate.fetchPublishes(request.getSharedName(),
                        request.getCount(),
                        request.getOffset(),
                        nodeId
                );

        // Futures.transform applies the PublishMessageList constructor only when the fetch
        // succeeds; a failed fetch fails the returned future with the same cause. The direct
        // executor runs the wrap on whichever thread completes the fetch, with no pool hop.
        return Futures.transform(publishesFuture, PublishMessageList::new, MoreExecutors.directExecutor());
    }

    @NotNull
    @Override
    protected Class<PublishMessageList> getResultClass() {
        return PublishMessageList.class;
    }

    @Override
    @NotNull
    public ListenableFuture forwardMessage(@NotNull final ClusterMessage message, @NotNull final String nodeId) {
        // Any message that is not a shared-messages request makes this cast throw
        // ClassCastException.
        return forward((SharedMessagesRequest) message, nodeId);
    }

    @Override
    @NotNull
    public ListenableFuture forwardRequest(@NotNull final KeyedRequest request, @NotNull final String nodeId) {
        return forward((SharedMessagesRequest) request, nodeId);
    }
}
