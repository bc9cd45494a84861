/*
 * Applies a replicated batch of publishes for one client. It counts each message's payload by id
 * and size, then hands the whole list to sendPublishesWithRetain along with the batch's last
 * packet id, settings, queue and retained flag. No session or expiry is looked up. Both handle
 * overloads cast to the batched add-replication request and delegate to publishSharedList.
 */
package app.handler;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import bucket.BucketRegistry;
import clientqueue.AsyncPersistence;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import payload.PayloadReader;
import publish.PublishMessage;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import replication.queue.QueueBatchedAddReplicationRequest;
import request.ClusterMessage;
import request.KeyedRequest;
import requesthandler.AbstractReplicationRequestHandler;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedPublishListHandler extends AbstractReplicationRequestHandler {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(SharedPublishListHandler.class);

    @NotNull
    private final AsyncPersistence service;
    @NotNull
    private final PayloadReader counter;

    @Inject
    SharedPublishListHandler(@ClusterQualifier final @NotNull BucketRegistry clusterConf,
                             @ClusterStoreQualifier final @NotNull BucketRegistry clusterStoreConf,
                             final @NotNull ClusterIdGenerator idGeneratorService, final @NotNull ClusterContext clusterCommunicator,
                             @NotNull final AsyncPersistence service,
                             @NotNull final PayloadReader counter) {
        // The codec comes from the cluster communicator's serializer; the direct executor runs
        // submitted tasks without a thread hop.
        super(clusterConf, clusterStoreConf, idGeneratorService, clusterCommunicator.getSerializer().getCodec(), logger, MoreExecutors.directExecutor());

        this.service = service;
        this.counter = counter;
    }

    @NotNull
    public ListenableFuture<Void> publishSharedList(@NotNull final QueueBatchedAddReplicationRequest list, @NotNull final String senderClientId) {
        final List<PublishMessage> messages = list.getMessages();

        // Every message is counted before the send. An empty list makes no counter calls but still
        // reaches sendPublishesWithRetain.
        for (final PublishMessage msg : messages) {
            // Each call passes a count of 1 and that message's size, so two messages sharing a
            // payload id give two calls for that id.
            counter.increment(msg.getPayloadId(), 1L, msg.getSize());
        }

        // Only the batch's last packet id is passed, not one per message, and the retained flag
        // applies to the list as a whole. The returned future comes straight from the service.
        return service.sendPublishesWithRetain(list.getClientId(), messages, list.getLastPacketId(), list.getSettings(), list.getQueue(), list.isRetained());
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final KeyedRequest req, @NotNull final String senderClientId) {
        // The cast throws ClassCastException for any request that is not a batched add-replication
        // request.
        return publishSharedList((QueueBatchedAddReplicationRequest) req, senderClientId);
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final ClusterMessage req, @NotNull final String senderClientId) {
        // Same cast and delegation as the keyed overload.
        return publishSharedList((QueueBatchedAddReplicationRequest) req, senderClientId);
    }
}
