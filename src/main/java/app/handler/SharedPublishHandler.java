/*
 * Applies a replicated single publish. It counts the message's payload by id and size, then hands
 * the message to sendPublishWithRetain together with the request's client id, packet id, settings,
 * queue and retained flag. The second and last arguments are fixed at false and 0 whatever the
 * request holds. Both handle overloads cast to the add-replication request and delegate to
 * publishShared.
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
import replication.queue.QueueAddReplicationRequest;
import request.ClusterMessage;
import request.KeyedRequest;
import requesthandler.AbstractReplicationRequestHandler;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedPublishHandler extends AbstractReplicationRequestHandler {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(SharedPublishHandler.class);

    @NotNull
    private final AsyncPersistence service;
    @NotNull
    private final PayloadReader counter;

    @Inject
    SharedPublishHandler(@ClusterQualifier final @NotNull BucketRegistry clusterConf,
                         @ClusterStoreQualifier final @NotNull BucketRegistry clusterStoreConf,
                         final @NotNull ClusterIdGenerator idGeneratorService, final @NotNull ClusterContext clusterCommunicator,
                         @NotNull final AsyncPersistence service,
                         @NotNull final PayloadReader counter) {
        // The codec comes from the cluster communicator's serializer; the direct executor runs
        // submitted tasks on the submitting or completing thread.
        super(clusterConf, clusterStoreConf, idGeneratorService, clusterCommunicator.getSerializer().getCodec(), logger, MoreExecutors.directExecutor());

        this.service = service;
        this.counter = counter;
    }

    @NotNull
    public ListenableFuture<Void> publishShared(@NotNull final QueueAddReplicationRequest message, @NotNull final String senderClientId) {
        final PublishMessage msg = message.getMessage();

        // Counting runs before the send and nothing here reverses it, so the payload stays counted
        // even if the returned future later fails.
        counter.increment(msg.getPayloadId(), 1L, msg.getSize());

        // The literal false and 0 are passed for every request, while the retained flag is read
        // from the request. This is the only branch-free path among the publish handlers here:
        // there is no session or expiry lookup.
        return service.sendPublishWithRetain(message.getClientId(), false, msg, message.getPacketId(),
                message.getSettings(), message.getQueue(), message.isRetained(), 0);
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final KeyedRequest req, @NotNull final String senderClientId) {
        // The cast throws ClassCastException for any request that is not an add-replication
        // request.
        return publishShared((QueueAddReplicationRequest) req, senderClientId);
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final ClusterMessage req, @NotNull final String senderClientId) {
        // Same cast and delegation as the keyed overload.
        return publishShared((QueueAddReplicationRequest) req, senderClientId);
    }
}
