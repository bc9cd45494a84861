/*
 * Records, into an AtomicLong shared with a gauge, the whole milliseconds elapsed since startNanos
 * when a ping finishes, whether it succeeds or fails. A cancelled ping writes -1 instead. The
 * not-responsible, error and denied outcomes throw RequestDeniedException with the matching
 * ResponseStatus and the request. Each instance carries one start time, so one instance serves one
 * ping.
 */
package cluster.latency;

import ping.PingRequest;

import request.RequestExecution;

import callback.RetryingCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import exceptions.RequestDeniedException;

import responses.ResponseStatus;

/**
 * Callback that measures latency to a cluster node through ping messages.
 *
 */
class LatencyCallback extends RetryingCallback<Void, PingRequest> {

    /**
     * Lets a cancelled ping be told apart from a measured time, since a nanoTime difference within
     * one JVM run is never negative.
     */
    private static final int UNSET_LATENCY = -1;

    private final long startNanos;
    private final @NotNull AtomicLong latency;

    public LatencyCallback(final long startNanos,
                           final @NotNull AtomicLong latency) {
        this.startNanos = startNanos;
        this.latency = latency;
    }

    @Override
    public void onSuccess(final @Nullable Void aVoid) {
        recordLatency();
    }

    @Override
    public void onNotResponsible(final @NotNull RequestExecution<Void, PingRequest> execution) {
        throw new RequestDeniedException(ResponseStatus.NOT_RESPONSIBLE, execution.getRequest());
    }

    @Override
    public void onCancelled(final @NotNull RequestExecution<Void, PingRequest> execution) {
        latency.set(UNSET_LATENCY);
    }

    @Override
    public void onError(final @NotNull RequestExecution<Void, PingRequest> execution) {
        throw new RequestDeniedException(ResponseStatus.FAILED, execution.getRequest());
    }

    /**
     * A failed ping still records the time taken until the failure, so the gauge shows a number
     * rather than -1.
     */
    @Override
    public void onFailure(final @NotNull RequestExecution<Void, PingRequest> execution,
                          final @NotNull Throwable throwable) {
        recordLatency();
    }

    @Override
    public void onDenied(final @NotNull RequestExecution<Void, PingRequest> execution) {
        throw new RequestDeniedException(ResponseStatus.DENIED, execution.getRequest());
    }

    private void recordLatency() {
        // The conversion truncates: 2,999,999 ns becomes 2 ms, and any ping under 1 ms reads as 0.
        latency.set(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos));
    }
}
