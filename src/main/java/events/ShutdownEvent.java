/*
 * Event that makes TraceEventLoop leave its loop; shutdown passes in the loop's own done future.
 */
package events;

import com.google.common.util.concurrent.SettableFuture;

public class ShutdownEvent implements TraceEvent {

    private final SettableFuture<Void> future;

    public ShutdownEvent(final SettableFuture<Void> future) {
        this.future = future;
    }

    public SettableFuture<Void> getFuture() {
        return future;
    }
}
