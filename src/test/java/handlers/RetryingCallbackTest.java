/*
 * Checks which RetryingCallback hooks each request outcome reaches, and that a CountdownCallback
 * still completes when one of its requests is resent after a timeout. The first test completes a
 * RequestExecution's future by hand, with a recorder subclass that logs each hook call. The second
 * uses a proxy ClusterMessenger that answers every resend at once, and a real scheduler for
 * delayed retries. The scheduler is shut down in a finally block.
 */
package handlers;

import callback.CountdownCallback;
import callback.RetryingCallback;
import cluster5.ClusterMessenger;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import failures.RequestCancelledException;
import failures.RequestRejectedException;
import failures.RequestTimeoutException;
import org.jgroups.SuspectedException;
import org.junit.jupiter.api.Test;
import request.ClusterMessage;
import request.KeyedRequest;
import request.RequestExecution;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The outcomes of a cluster request reach the hooks that the handler callbacks override
 * (retry, retryLater, onFailure, onCancelled).
 */
class RetryingCallbackTest {

    /**
     * ClusterMessage has one abstract method here, so a lambda returning "TestRequest" implements
     * it.
     */
    private static final ClusterMessage REQUEST = () -> "TestRequest";

    /**
     * Each hook appends a tag and none calls super, so no resend or scheduling happens and the
     * list shows exactly which hooks ran, in order.
     */
    private static class Recorder extends RetryingCallback<String, ClusterMessage> {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onSuccess(final String response) {
            calls.add("success:" + response);
        }

        @Override
        public void retry(final RequestExecution<String, ClusterMessage> execution) {
            calls.add("retry");
        }

        @Override
        public void retryLater(final RequestExecution<String, ClusterMessage> execution) {
            calls.add("retryLater");
        }

        @Override
        public void onFailure(final RequestExecution<String, ClusterMessage> execution, final Throwable throwable) {
            calls.add("failure:" + throwable.getMessage());
        }

        @Override
        public void onCancelled(final RequestExecution<String, ClusterMessage> execution) {
            calls.add("cancelled");
        }

        @Override
        public void onDenied(final RequestExecution<String, ClusterMessage> execution) {
            calls.add("denied");
        }
    }

    /**
     * Builds an execution with a null messenger and null executors. That works because the
     * recorder's retry hooks never resend.
     */
    private static List<String> outcome(final Throwable failure) {
        final SettableFuture<String> future = SettableFuture.create();
        final RequestExecution<String, ClusterMessage> execution =
                new RequestExecution<>(future, "node-1", null, REQUEST, null, null);
        final Recorder recorder = new Recorder();
        // The callback is added before the future completes. The calls list is read right after
        // completion, so delivery is expected on the completing thread.
        execution.addCallback(recorder);
        if (failure == null) {
            future.set("answer");
        } else {
            future.setException(failure);
        }
        return recorder.calls;
    }

    @Test
    void outcomes_reach_the_overridden_hooks() {
        // The mapping traced: a value goes to onSuccess, a rejection to retry, a suspected node or
        // a timeout to retryLater, cancellation to onCancelled, and any other exception to
        // onFailure with its message.
        assertEquals(List.of("success:answer"), outcome(null));
        assertEquals(List.of("retry"), outcome(new RequestRejectedException()));
        assertEquals(List.of("retryLater"), outcome(new SuspectedException("node-1")));
        assertEquals(List.of("retryLater"), outcome(new RequestTimeoutException()));
        assertEquals(List.of("cancelled"), outcome(new RequestCancelledException()));
        assertEquals(List.of("failure:boom"), outcome(new IllegalArgumentException("boom")));
    }

    /**
     * A self-typed CountdownCallback. createCallback builds a new Countdown from this one and a
     * new threshold, and the base class decides what the two share.
     */
    private static class Countdown extends CountdownCallback<KeyedRequest, Countdown> {
        Countdown(final int threshold) {
            super(threshold);
        }

        private Countdown(final Countdown other, final int threshold) {
            super(other, threshold);
        }

        @Override
        public Countdown createCallback(final int threshold) {
            return new Countdown(this, threshold);
        }
    }

    @Test
    void a_countdown_completes_when_the_request_resent_after_a_timeout_is_answered() throws Exception {
        final ListeningScheduledExecutorService scheduler =
                MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor());
        try {
            final KeyedRequest request = new KeyedRequest() {
                public String getRequestType() {
                    return "TestRequest";
                }

                public String getRequestName() {
                    return "client-1";
                }
            };
            // The messenger answers every resent request at once; the view id is the retry delay.
            final ClusterMessenger[] messenger = new ClusterMessenger[1];
            messenger[0] = (ClusterMessenger) Proxy.newProxyInstance(ClusterMessenger.class.getClassLoader(),
                    new Class<?>[]{ClusterMessenger.class}, (proxy, method, args) -> switch (method.getName()) {
                        // Each resend returns an execution that has already succeeded, with the
                        // proxy as its messenger and args[0] and args[1] as request and target.
                        case "sendRequestAsync" -> new RequestExecution<>(Futures.immediateFuture(null),
                                (String) args[1], messenger[0], (KeyedRequest) args[0], scheduler, scheduler);
                        case "getViewId" -> 0L;
                        // Any other messenger call throws, so the retry path must use only these
                        // two methods.
                        default -> throw new UnsupportedOperationException(method.getName());
                    });
            // Threshold 2: the countdown completes after two answers.
            final Countdown countdown = new Countdown(2);

            // node-1 answers at once. node-2 times out, so its retry goes through the proxy, whose
            // immediate answer is the second count.
            new RequestExecution<Void, KeyedRequest>(Futures.immediateFuture(null), "node-1", messenger[0], request,
                    scheduler, scheduler).addCallback(countdown);
            new RequestExecution<Void, KeyedRequest>(Futures.immediateFailedFuture(new RequestTimeoutException()),
                    "node-2", messenger[0], request, scheduler, scheduler).addCallback(countdown);

            // Completes with null. If the resent answer never counts, get throws a
            // TimeoutException after 10 seconds.
            assertNull(countdown.getFuture().get(10, TimeUnit.SECONDS));
        } finally {
            scheduler.shutdownNow();
        }
    }
}
