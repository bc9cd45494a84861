package app.runtime;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Checks, when Java assertions are on, that the calling thread is one of the named executor's
 * threads (its name contains the given name). Code that relies on a single writer calls it.
 */
public final class ThreadGuard {

    private ThreadGuard() {
    }

    public static void assertThread(final @NotNull String threadName) {
        assert Thread.currentThread().getName().contains(threadName) :
                "Expected to run on a '" + threadName + "' thread, not on " + Thread.currentThread().getName();
    }
}
