/*
 * Fans one batched request out into a TalneMexRequest per ClientSession entry, hands each to
 * TalneMexHandler, and sends one reply after all of them have finished. Each per-message future is
 * paired with a ResultCollector that stores its PublishAck in one map shared by the batch, keyed
 * by client id. FutureUtils.combine joins those futures. BatchFailureHandler then answers with the
 * map on success, or collapses the failure into a single ResponseStatus.
 */
package app.talnemex;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import responses.FutureResponseCallback;
import responses.ResponseCallback;
import responses.ResponseStatus;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.mqtt.response.PublishAck;

import app.runtime.ThrowableHelper;

import app.futures.CombinedException;
import app.futures.FutureUtils;

import session.ClientSession;

import rest.exception.ResponseException;

import publish.BatchedPublishRequest;
import publish.TalneMexRequest;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles sending out a number of PublishMessages received from another node and sending the answer back to the sender.
 * First the individual publish messages get passed to TalneMexHandler and then merged into one result.
 */
@LazySingleton
public class PublishBatchHandler extends AbstractRequestHandler implements RequestHandler<BatchedPublishRequest> {

    private static final Logger log = LoggerFactory.getLogger(PublishBatchHandler.class);

    private final TalneMexHandler eventSink;

    @Inject
    PublishBatchHandler(final TalneMexHandler eventSink) {
        this.eventSink = eventSink;
    }


    @Override
    public void handle(@NotNull final BatchedPublishRequest request, @NotNull final ResponseCallback response, @NotNull final String fromNode) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(fromNode, "Sender must not be null");
        // Shared by every collector of this batch; a concurrent map because acks may complete on
        // different threads. Two messages with the same client id share one key, so the later ack
        // replaces the earlier one.
        final ConcurrentHashMap<String, PublishAck> result = new ConcurrentHashMap<>();
        // Keyed by the future instance itself, so each message gets its own entry even when client
        // ids repeat.
        final Map<SettableFuture<PublishAck>, ResultCollector> collectors = new ConcurrentHashMap<>();

        for (final ClientSession batchedPublish : request.getMessages()) {
            final SettableFuture<PublishAck> future = SettableFuture.create();
            // Set by the collector only after its ack is in the map.
            final SettableFuture<Void> resultFuture = SettableFuture.create();
            collectors.put(future, new ResultCollector(batchedPublish.getClientId(), result, resultFuture));

            final TalneMexRequest publishRequest = new TalneMexRequest(
                    request.getSender(),
                    batchedPublish.getQos(),
                    batchedPublish.getClientId(),
                    false,
                    false,
                    false,
                    batchedPublish.isRetainAsPublished(),
                    batchedPublish.getSubscriptionIds());
            // Completes future with the handler's reply for this message; handle does not wait for
            // it and returns before any ack arrives.
            final FutureResponseCallback<PublishAck, TalneMexRequest> callback = new FutureResponseCallback<>(future, publishRequest);

            // Every publish in the batch is processed as sent by the batch's sender node.
            eventSink.handle(publishRequest, callback, fromNode);
        }

        // The reply to the sender is made from BatchFailureHandler when the combined future
        // completes.
        FutureUtils.addCallback(FutureUtils.combine(collectors, result), new BatchFailureHandler(response));
    }

    private static class ResultCollector implements FutureUtils.ResultConsumer {
        final String clientId;
        final Map<String, PublishAck> results;
        final SettableFuture<Void> result;

        private ResultCollector(final String clientId, final Map<String, PublishAck> results, final SettableFuture<Void> result) {
            this.clientId = clientId;
            this.results = results;
            this.result = result;
        }

        public void complete(final PublishAck response) {
            // Store first, then signal, so anything waiting on result already sees this ack in the
            // map.
            results.put(clientId, response);
            result.set(null);
        }

        @Override
        public void function(final Object o) {
            // Casts its argument, so the value passed in must be a PublishAck.
            complete((PublishAck) o);
        }
    }

    @VisibleForTesting
    static class BatchFailureHandler implements FutureCallback {

        private final ResponseCallback response;

        public BatchFailureHandler(final ResponseCallback response) {
            this.response = response;
        }

        /**
         * Passes the whole map, or null, as the reply body.
         */
        public void sendResults(final @Nullable Map<String, PublishAck> result) {
            response.reply(result);
        }

        @Override
        public void onFailure(final Throwable throwable) {
            // A lone ResponseException is answered with its own status when fromException yields
            // one; otherwise the reply is FAILED and the error is logged.
            if (throwable instanceof ResponseException) {
                final ResponseException responseException = (ResponseException) throwable;
                final ResponseStatus responseStatus = ResponseStatus.fromException(responseException);
                if (responseStatus != null) {
                    response.reply(responseStatus);
                } else {
                    response.reply(ResponseStatus.FAILED);
                    ThrowableHelper.logError("Exception while handling batched publish request.", responseException);
                }
            } else if (throwable instanceof CombinedException) {
                // Only a batch whose exceptions are all the same ResponseException with the same status is answered with that status
                final CombinedException combinedException = (CombinedException) throwable;
                //noinspection unchecked
                final Iterator<Throwable> iterator = combinedException.getThrowables().iterator();
                // Needs at least one throwable in the combined exception; the first one fixes the
                // class and status that all others must match.
                final Throwable next = iterator.next();
                if (next instanceof ResponseException) {
                    final ResponseException responseException = (ResponseException) next;
                    final ResponseStatus responseStatus = ResponseStatus.fromException(responseException);
                    if (responseStatus == null) {
                        response.reply(ResponseStatus.FAILED);
                        ThrowableHelper.logError("Exception while handling batched publish request.", responseException);
                    } else {
                        // Exact class equality, so a subclass of the first exception counts as
                        // different.
                        final Class<? extends Throwable> expectedClass = responseException.getClass();
                        while (iterator.hasNext()) {
                            final Throwable otherThrowable = iterator.next();
                            if (expectedClass.equals(otherThrowable.getClass())) {
                                // The cast holds because the classes were just found equal.
                                final ResponseStatus otherResponseStatus = ResponseStatus.fromException((ResponseException) otherThrowable);
                                if (responseStatus == otherResponseStatus) {
                                    continue;
                                }
                            }
                            // Example: the first throwable is class A with status S; if another is
                            // class B, or class A with a different status, the reply is FAILED and
                            // both the combined exception and the mismatching one are logged.
                            response.reply(ResponseStatus.FAILED);
                            log.error("Got different Exceptions in BatchedException", combinedException);
                            ThrowableHelper.logError("Exception while handling batched publish request.", otherThrowable);
                            return;
                        }
                        // Reached only when every remaining throwable matched class and status, or
                        // when there was only one.
                        response.reply(responseStatus);
                    }

                } else {
                    // A first throwable that is not a ResponseException fails the batch outright.
                    response.reply(ResponseStatus.FAILED);
                    ThrowableHelper.logError("Exception while handling batched publish request.", throwable);
                }
            } else {
                // Any failure that is neither a ResponseException nor a CombinedException.
                response.reply(ResponseStatus.FAILED);
                ThrowableHelper.logError("Exception while handling batched publish request.", throwable);
            }
        }

        @Override
        public void onSuccess(final @Nullable Object result) {
            // A success value other than a map of PublishAck fails this cast.
            sendResults((Map<String, PublishAck>) result);
        }
    }
}
