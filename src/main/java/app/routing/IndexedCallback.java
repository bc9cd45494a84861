/*
 * Countdown callback bound to one ClientQueueImpl: each execution's request is cast to
 * SharedQueueAddReplicationRequest and handed, together with this callback, to the queue's process
 * method. Copies made by withIndex or createCallback keep the same queue.
 */
package app.routing;

import replication.queue.SharedQueueAddReplicationRequest;

import clientqueue.ClientQueueImpl;

import callback.CountdownCallback;
import request.RequestExecution;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class IndexedCallback extends CountdownCallback {

    private final @NotNull ClientQueueImpl queue;

    public IndexedCallback(int count, @NotNull ClientQueueImpl queue) {
        super(count);
        this.queue = queue;
    }

    /**
     * Copy constructor used by withIndex. It passes the index to the CountdownCallback copy
     * constructor as its count and shares the original's queue.
     */
    private IndexedCallback(@NotNull IndexedCallback callback, int count) {
        super(callback, count);
        queue = callback.queue;
    }

    @Override
    protected void onExecute(@NotNull RequestExecution execution) {
        // The cast throws ClassCastException if any other request type reaches this callback.
        final SharedQueueAddReplicationRequest request = (SharedQueueAddReplicationRequest) execution.getRequest();
        queue.process(request, this);
    }

    public @NotNull IndexedCallback withIndex(int idx) {
        return new IndexedCallback(this, idx);
    }

    @Override
    public @NotNull CountdownCallback createCallback(int idx) {
        return withIndex(idx);
    }
}
