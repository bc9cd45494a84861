/*
 * Answers a queue-removal request with a stored BooleanValueHolder, gated by a version comparison
 * for the requesting node. The class extends the result-returning forwarder base, wired from the
 * bucket registries, id generator, serializer, logger and a direct executor, and reports
 * BooleanValueHolder as its result class. forward first asks the cluster store to compare the node
 * against VERSION. Only after that comparison completes does it fetch the result for the client id
 * and packet id, then returns that result or null depending on the comparison's sign.
 */
package app.handler;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import forwarding.AbstractResultRequestForwarder;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import cluster4.ClusterStore;
import clientqueue.AsyncPersistence;
import bucket.BucketRegistry;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import replication.queue.BooleanValueHolder;
import replication.queue.QueueRemoveRequest;
import request.ClusterMessage;
import request.KeyedRequest;

public class TransformingRequestForwarder extends AbstractResultRequestForwarder {

    /**
     * The reference value handed to compareVersion together with the requesting node's id.
     */
    private static final String VERSION = "4.2.2";
    @NotNull
    private final static Logger logger = LoggerFactory.getLogger(TransformingRequestForwarder.class);

    @NotNull
    private final AsyncPersistence delegate;
    /**
     * Used only for compareVersion; it does not take part in fetching the result.
     */
    private final ClusterStore versionChecker;

    @Inject
    protected TransformingRequestForwarder(
            @ClusterQualifier @NotNull final BucketRegistry clusterBucketRegistry,
            @ClusterStoreQualifier @NotNull final BucketRegistry storeBucketRegistry,
            @NotNull final ClusterIdGenerator clusterIdGenerator,
            @NotNull final ClusterContext clusterContext,
            @NotNull final AsyncPersistence delegate,
            @NotNull final ClusterStore versionChecker) {
        super(clusterBucketRegistry,
                storeBucketRegistry,
                clusterIdGenerator,
                clusterContext.getSerializer().getInstance(),
                logger,
                MoreExecutors.directExecutor());
        this.delegate = delegate;
        this.versionChecker = versionChecker;
    }

    @NotNull
    public ListenableFuture<BooleanValueHolder> forward(@NotNull final QueueRemoveRequest request, @NotNull final String nodeId) {
        // The comparison is itself asynchronous, so forward never blocks waiting for it.
        final ListenableFuture<Integer> versionCheck =
                versionChecker.compareVersion(nodeId, VERSION, MoreExecutors.directExecutor());

        // transformAsync starts the fetch only once the comparison succeeds; if the comparison
        // fails, the returned future fails with it and fetchResult is never called.
        return Futures.transformAsync(versionCheck, v -> {
            // The fetch is issued in both branches, so a node that compares negative still
            // triggers fetchResult even though its value is then dropped.
            final ListenableFuture<BooleanValueHolder> response = delegate.fetchResult(request.getClientId(), request.getPacketId());

            // a negative version comparison maps the response to null
            if (v < 0) {
                // Example: a comparison result of -1 completes the future with null after the
                // fetch finishes, while 0 or 3 returns the fetched BooleanValueHolder unchanged.
                return Futures.transform(response, input -> null, MoreExecutors.directExecutor());
            }

            return response;

        }, MoreExecutors.directExecutor());
    }

    @NotNull
    @Override
    protected Class<BooleanValueHolder> getResultClass() {
        // Has to match the BooleanValueHolder type that forward's future carries.
        return BooleanValueHolder.class;
    }

    @Override
    @NotNull
    public ListenableFuture forwardMessage(@NotNull final ClusterMessage message, @NotNull final String nodeId) {
        // A message that is not a queue-removal request makes this cast throw ClassCastException.
        return forward((QueueRemoveRequest) message, nodeId);
    }

    @Override
    @NotNull
    public ListenableFuture forwardRequest(@NotNull final KeyedRequest request, @NotNull final String nodeId) {
        return forward((QueueRemoveRequest) request, nodeId);
    }

}
