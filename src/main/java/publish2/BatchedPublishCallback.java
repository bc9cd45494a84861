/*
 * Completes the result of one batched publish dispatch. When the batch succeeds, each per-client
 * response that reports FAILED is resent to that client alone with the settings from its session;
 * other responses pass through unchanged. Once every resend finishes, the acks are gathered into
 * resultFuture in the iteration order of the response map. When the whole batch fails, the publish
 * is distributed again through the router with the shared flag off.
 */
package publish2;

import app.futures.FutureUtils;
import publish.PublishMessage;
import app.mqtt.response.PublishAck;
import app.mqtt.response.PublishResponse;
import session.ClientSession;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchedPublishCallback implements FutureCallback<Map<String, PublishResponse>> {
    private static final Logger LOG = LoggerFactory.getLogger(BatchedPublishCallback.class);

    private final @NotNull PublishMessage publish;
    /**
     * Sessions by clientId for the recipients of the batch; a FAILED response is looked up here to
     * get the QoS, retain-as-published flag and subscription ids for its resend.
     */
    private final @NotNull Map<String, ClientSession> subscribers;
    private final @NotNull PublishRouter router;
    private final @NotNull SettableFuture<List<PublishAck>> resultFuture;


    BatchedPublishCallback(
            @NotNull final PublishMessage publish,
            @NotNull final Map<String, ClientSession> subscribers,
            final @NotNull PublishRouter router,
            @NotNull final SettableFuture<List<PublishAck>> resultFuture) {

        this.publish = publish;
        this.subscribers = subscribers;
        this.router = router;
        this.resultFuture = resultFuture;
    }

    @Override
    public void onSuccess(@Nullable Map<String, PublishResponse> responses) {
        // A null or empty response map fails resultFuture immediately instead of completing it
        // with an empty ack list.
        if (responses == null) {
            resultFuture.setException(new IllegalStateException("Responses must not be null within BatchedPublishCallback."));
            return;
        }

        if (responses.isEmpty()) {
            resultFuture.setException(new IllegalStateException("The responses for a BatchedCallback must not be empty."));
            return;
        }

        ImmutableList.Builder<ListenableFuture<PublishResponse>> resultBuilder = ImmutableList.builder();

        for (var entry : responses.entrySet()) {
            var response = entry.getValue();
            // A client whose response is null is skipped and contributes no ack: responses {a: r1,
            // b: null} yield a one-element list.
            if (response == null) {
                continue;
            }

            if (response.getAck() == PublishAck.FAILED) {
                var subscriber = subscribers.get(entry.getKey());
                // The resend goes out as non-shared, and its future takes the place of the failed
                // response in the result list.
                ListenableFuture<PublishResponse> retryFuture = router.sendPublish(
                        publish, entry.getKey(),
                        subscriber.getQos(), false,
                        subscriber.isRetainAsPublished(),
                        subscriber.getSubscriptionIds());
                resultBuilder.add(retryFuture);
                FutureUtils.logOnFailure(retryFuture);
            } else {
                resultBuilder.add(Futures.immediateFuture(response));
            }
        }

        SettableFuture<List<PublishAck>> combinedResult = SettableFuture.create();
        FutureCallback<List<PublishResponse>> combinedCallback = new FutureCallback<>() {
            @Override
            public void onSuccess(@Nullable List<PublishResponse> publishResponses) {
                if (publishResponses == null) {
                    // A null list is treated as no deliveries and completes with an empty ack
                    // list.
                    combinedResult.set(List.of());
                    return;
                }
                List<PublishAck> acks = publishResponses
                        .stream()
                        .map(PublishResponse::getAck)
                        .collect(Collectors.toList());
                combinedResult.set(acks);
            }

            @Override
            public void onFailure(@NotNull Throwable throwable) {
                LOG.warn("Exception during distribution of publish {}:", publish, throwable);
                // The failure of any single future in the list lands here, so one failed resend
                // fails the whole batch result.
                combinedResult.setException(throwable);
            }
        };
        // allAsList completes only after every immediate or resend future has completed, and
        // directExecutor runs the callback on the thread that completes it.
        Futures.addCallback(Futures.allAsList(resultBuilder.build()), combinedCallback, MoreExecutors.directExecutor());
        // resultFuture follows combinedResult, so callers see the acks only after every resend has
        // finished.
        resultFuture.setFuture(combinedResult);
    }

    /**
     * With PublishRouterImpl, passing false for the shared flag selects the per-client path, so
     * the failed batch is not batched again.
     */
    @Override
    public void onFailure(@NotNull Throwable throwable) {
        // retry and use these results as results
        resultFuture.setFuture(router.distribute(subscribers, publish, false));
    }
}
