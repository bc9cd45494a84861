/*
 * Hands a batch of publishes for one client to the async persistence service, after counting each
 * message's payload by id and size. Retained batches go straight through with the default expiry
 * from the connection registry. Other batches first look up the client's session: with no session
 * nothing is sent and an already-completed future is returned; otherwise the session's expiry
 * override is used when set and the registry default when not. Both handle overloads cast to the
 * batched-add request and delegate to publishList.
 */
package app.handler;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import bucket.BucketRegistry;
import clientqueue.AsyncPersistence;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConnectionRegistry;
import payload.PayloadReader;
import publish.PublishMessage;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import replication.queue.QueueBatchedAddRequest;
import request.ClusterMessage;
import request.KeyedRequest;
import requesthandler.AbstractRequestHandler;
import session.ClientSession;
import persistence.ClientSessionPersistence;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishListRequestHandler extends AbstractRequestHandler {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(PublishListRequestHandler.class);

    @NotNull
    private final AsyncPersistence service;
    @NotNull
    private final PayloadReader counter;
    @NotNull
    private final ClientSessionPersistence retainedStore;
    @NotNull
    private final ConnectionRegistry expiry;

    @Inject
    PublishListRequestHandler(@ClusterQualifier final @NotNull BucketRegistry clusterConf,
                              @ClusterStoreQualifier final @NotNull BucketRegistry clusterStoreConf,
                              final @NotNull ClusterIdGenerator idGeneratorService, final @NotNull ClusterContext clusterCommunicator,
                              @NotNull final AsyncPersistence service,
                              @NotNull final PayloadReader counter,
                              @NotNull final ClientSessionPersistence retainedStore,
                              @NotNull final ConnectionRegistry expiry) {
        // The codec comes from the cluster communicator's serializer; the direct executor runs
        // submitted tasks on the submitting or completing thread.
        super(clusterConf, clusterStoreConf, idGeneratorService, clusterCommunicator.getSerializer().getCodec(), logger, MoreExecutors.directExecutor());

        this.service = service;
        this.counter = counter;
        this.retainedStore = retainedStore;
        this.expiry = expiry;
    }

    @NotNull
    public ListenableFuture<Void> publishList(@NotNull final QueueBatchedAddRequest list, @NotNull final String senderClientId) {

        final List<PublishMessage> messages = list.getMessages();

        // Every message is counted before any branch, so payloads are counted even when the batch
        // is later dropped for a missing session; an empty list makes no counter calls but still
        // goes through the branches below.
        for (final PublishMessage msg : messages) {
            // Each call passes the payload id, a count of 1 and the message size, so three
            // messages sharing one payload id make three calls for that id.
            counter.increment(msg.getPayloadId(), 1L, msg.getSize());
        }

        // Retained batches skip the session lookup, so they reach sendPublishes even for a client
        // that has no session.
        if (list.isRetained()) {
            return service.sendPublishes(list.getClientId(), messages, list.isRetained(), expiry.getDefaultExpiry());
        }

        // Only non-retained batches reach this lookup; the two flags are passed as given.
        final ClientSession session = retainedStore.getClientSession(list.getClientId(), true, false);
        if (session == null) {
            // No session means nothing is sent; the returned future is already complete with null,
            // so the caller sees success.
            return Futures.immediateFuture(null);
        }

        // A null override falls back to the registry default. For example, a session without an
        // override gets expiry.getDefaultExpiry(), while one with an override gets that value on
        // the next return.
        if (session.getExpiryOverride() == null) {
            return service.sendPublishes(list.getClientId(), messages, list.isRetained(), expiry.getDefaultExpiry());
        }

        // isRetained() is false on this path and on the one above, so false is what both pass.
        return service.sendPublishes(list.getClientId(), messages, list.isRetained(), session.getExpiryOverride());
    }

    @NotNull
    @Override
    protected Class<Void> getResultType() {
        // Void matches the ListenableFuture<Void> returned by publishList.
        return Void.class;
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final KeyedRequest req, @NotNull final String senderClientId) {
        // The cast throws ClassCastException for any request that is not a batched-add request.
        return publishList((QueueBatchedAddRequest) req, senderClientId);
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final ClusterMessage req, @NotNull final String senderClientId) {
        // Identical to the keyed overload, so either entry point handles a batch the same way.
        return publishList((QueueBatchedAddRequest) req, senderClientId);
    }
}
