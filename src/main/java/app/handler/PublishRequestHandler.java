/*
 * Hands a single publish for one client to the async persistence service, after counting its
 * payload by id and size. Shared messages go through sendPublishSimple with only the persistent
 * flag, skipping both the retained check and the session lookup. Retained messages use the default
 * expiry from the connection registry. All other messages need a session for the client: with
 * none, nothing is sent and an already-completed future is returned; with one, its expiry override
 * is used when set and the default otherwise. Both handle overloads cast to the single-add request
 * and delegate to publishSingle.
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
import replication.queue.QueueAddRequest;
import request.ClusterMessage;
import request.KeyedRequest;
import requesthandler.AbstractRequestHandler;
import session.ClientSession;
import persistence.ClientSessionPersistence;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publish handler for new incoming publishes.
 */
public class PublishRequestHandler extends AbstractRequestHandler {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(PublishRequestHandler.class);

    @NotNull
    private final AsyncPersistence service;
    @NotNull
    private final PayloadReader counter;
    @NotNull
    private final ClientSessionPersistence retainedStore;
    @NotNull
    private final ConnectionRegistry expiry;

    @Inject
    PublishRequestHandler(@ClusterQualifier final @NotNull BucketRegistry clusterConf,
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
    public ListenableFuture<Void> publishSingle(@NotNull final QueueAddRequest message, @NotNull final String senderClientId) {

        final PublishMessage msg = message.getMessage();
        // The count comes before every branch, so even a message dropped for a missing session has
        // its payload counted, with a count of 1 and its size.
        counter.increment(msg.getPayloadId(), 1L, msg.getSize());

        // The shared check comes first, so a message that is both shared and retained takes this
        // path, and no expiry value is passed at all.
        if (message.isShared()) {
            return service.sendPublishSimple(message.getClientId(), msg, message.isPersistent());
        }

        // Reached only when the message is not shared; retained messages skip the session lookup
        // and always get the registry default expiry.
        if (message.isRetained()) {
            return service.sendPublish(message.getClientId(), msg, message.isRetained(), message.isPersistent(), expiry.getDefaultExpiry());
        }

        // Only messages that are neither shared nor retained look up the session; the two flags
        // are passed as given.
        final ClientSession session = retainedStore.getClientSession(message.getClientId(), true, false);
        if (session == null) {
            // No session means nothing is sent; the future is already complete with null, so the
            // caller sees success.
            return Futures.immediateFuture(null);
        }

        // A null override falls back to the registry default. For example, a session without an
        // override gets expiry.getDefaultExpiry(), while one with an override gets that value on
        // the next return.
        if (session.getExpiryOverride() == null) {
            return service.sendPublish(message.getClientId(), msg, message.isRetained(), message.isPersistent(), expiry.getDefaultExpiry());
        }

        // isRetained() is false here, so the retained argument on this path and the one above is
        // always false.
        return service.sendPublish(message.getClientId(), msg, message.isRetained(), message.isPersistent(), session.getExpiryOverride());
    }

    @NotNull
    @Override
    protected Class<Void> getResultType() {
        // Void matches the ListenableFuture<Void> returned by publishSingle.
        return Void.class;
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final KeyedRequest req, @NotNull final String senderClientId) {
        // The cast throws ClassCastException for any request that is not a single-add request.
        return publishSingle((QueueAddRequest) req, senderClientId);
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final ClusterMessage req, @NotNull final String senderClientId) {
        // Same cast and delegation as the keyed overload.
        return publishSingle((QueueAddRequest) req, senderClientId);
    }
}
