package handlers;

import callback.RetryingCallback;
import com.google.common.util.concurrent.SettableFuture;
import failures.RequestCancelledException;
import failures.RequestRejectedException;
import failures.RequestTimeoutException;
import org.jgroups.SuspectedException;
import org.junit.jupiter.api.Test;
import request.ClusterMessage;
import request.RequestExecution;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The outcomes of a cluster request reach the hooks that the handler callbacks override
 * (retry, retryLater, onFailure, onCancelled).
 */
class RetryingCallbackTest {

    private static final ClusterMessage REQUEST = () -> "TestRequest";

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

    private static List<String> outcome(final Throwable failure) {
        final SettableFuture<String> future = SettableFuture.create();
        final RequestExecution<String, ClusterMessage> execution =
                new RequestExecution<>(future, "node-1", null, REQUEST, null, null);
        final Recorder recorder = new Recorder();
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
        assertEquals(List.of("success:answer"), outcome(null));
        assertEquals(List.of("retry"), outcome(new RequestRejectedException()));
        assertEquals(List.of("retryLater"), outcome(new SuspectedException("node-1")));
        assertEquals(List.of("retryLater"), outcome(new RequestTimeoutException()));
        assertEquals(List.of("cancelled"), outcome(new RequestCancelledException()));
        assertEquals(List.of("failure:boom"), outcome(new IllegalArgumentException("boom")));
    }
}
