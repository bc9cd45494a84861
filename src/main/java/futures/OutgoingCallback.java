/*
 * Countdown callback for topic tree add-replication requests. It overrides only forward and the
 * copy hooks. forward hands the request to the queue service's replicateAdd together with this
 * callback. withIndex copies share the dispatcher, and createCallback returns such a copy typed as
 * the raw CountdownCallback, because the class does not declare the base's type parameters.
 */
package futures;

import app.topictree.TopicTreeReplicateAddRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.replication.providers.QueueService;
import callback.CountdownCallback;
import request.RequestExecution;

public class OutgoingCallback extends CountdownCallback {
    private final @NotNull QueueService dispatcher;

    public OutgoingCallback(final int index, final @NotNull QueueService dispatcher) {
        super(index);

        this.dispatcher = dispatcher;
    }

    private OutgoingCallback(final @NotNull OutgoingCallback callback, final int index) {
        super(callback, index);

        this.dispatcher = callback.dispatcher;
    }

    @Override
    protected void forward(final @NotNull RequestExecution execution) {
        // The request is cast because the raw base type hands forward an untyped execution.
        this.dispatcher.replicateAdd((TopicTreeReplicateAddRequest) execution.getRequest(), this);
    }

    public @NotNull OutgoingCallback withIndex(final int index) {
        return new OutgoingCallback(this, index);
    }

    @Override
    public @NotNull CountdownCallback createCallback(final int index) {
        return this.withIndex(index);
    }
}
