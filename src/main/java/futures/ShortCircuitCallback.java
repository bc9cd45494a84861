/*
 * Settles topic tree remove-replication executions. Its forward hands the request to the queue
 * service's replicateRemove with this callback. withIndex copies share the dispatcher, and
 * createCallback returns them as raw CountdownCallback instances because the class does not
 * declare the base's type parameters.
 */
package futures;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.replication.providers.QueueService;
import app.topictree.TopicTreeReplicateRemoveRequest;
import callback.CountdownCallback;
import request.RequestExecution;

/**
 * Countdown callback for topic tree remove replication. Its validate completes the result with
 * null.
 */
public class ShortCircuitCallback extends CountdownCallback {
    private final @NotNull QueueService dispatcher;

    public ShortCircuitCallback(final int index, final @NotNull QueueService dispatcher) {
        super(index);

        this.dispatcher = dispatcher;
    }

    private ShortCircuitCallback(final @NotNull ShortCircuitCallback callback, final int index) {
        super(callback, index);

        this.dispatcher = callback.dispatcher;
    }

    @Override
    public void validate(final @NotNull RequestExecution execution) {
        // The execution is ignored and nothing reaches the dispatcher, so any forwarding depends
        // on the base class calling forward directly.
        this.resultFuture.set(null);
    }

    @Override
    protected void forward(final @NotNull RequestExecution execution) {
        // The cast is needed because the raw base type passes an untyped execution.
        this.dispatcher.replicateRemove((TopicTreeReplicateRemoveRequest) execution.getRequest(), this);
    }

    public @NotNull ShortCircuitCallback withIndex(final int index) {
        return new ShortCircuitCallback(this, index);
    }

    @Override
    public @NotNull CountdownCallback createCallback(final int index) {
        return this.withIndex(index);
    }
}
