package executor;

import app.runtime.ThreadFactories;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the callbacks handed to extensions (the completion of the futures the extension services
 * return), so that extension code never runs on the broker's own worker threads.
 */
@LazySingleton
public class CallbackExecutor implements Executor {

    private final @NotNull ExecutorService executorService =
            Executors.newCachedThreadPool(ThreadFactories.named("extension-callback-executor-%d"));

    @Override
    public void execute(final @NotNull Runnable command) {
        executorService.execute(command);
    }

    public void shutdown() {
        executorService.shutdown();
    }
}
