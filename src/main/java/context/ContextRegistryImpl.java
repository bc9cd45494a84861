/*
 * Runs extension tasks on a pool whose size is read from configuration. For the length of each
 * task, the worker thread's context class loader is switched to the task's own loader, then
 * restored. Each input-output task that runs hands its context exactly one result: the task's
 * return value or, if the task throws, the output it was given. A shutdown hook registered here
 * stops the pool and waits a configured number of seconds for queued tasks.
 */
package context;

import app.runtime.ThreadFactories;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConfigReader;
import config2.ConfigurationDefaults;
import handler.AfterAuthenticationCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;
import tasks.InputOutputTask;
import tasks.InputTaskContext;
import tasks.OutputTaskContext;

import javax.inject.Inject;
import javax.inject.Singleton;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The extension executor: a pool of "managed-extension-executor" threads on which the tasks of
 * extensions run. A task that throws is logged, and its context still gets the output it was
 * handed, so a context that waits for every task is not left waiting.
 */
@Singleton
public class ContextRegistryImpl implements AuthExecutor {

    private static final Logger log = LoggerFactory.getLogger(ContextRegistryImpl.class);

    private final @NotNull ExecutorService executor;

    @Inject
    public ContextRegistryImpl(final @NotNull ConfigReader configReader, final @NotNull ShutdownHookRegistry shutdownHookRegistry) {
        final int threads = configReader.getInt(ConfigurationDefaults.managedExtensionExecutorThreadPoolSize);
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past threads; extra tasks wait in the queue rather than being rejected.
        final ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads,
                configReader.getInt(ConfigurationDefaults.managedExtensionThreadPoolKeepAliveSeconds), TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), ThreadFactories.create("extension-task-executor-%d"));
        // Lets even core threads end after the keep-alive with no work, so an idle pool holds no
        // threads; new tasks start them again.
        pool.allowCoreThreadTimeOut(true);
        this.executor = pool;
        final int shutdownTimeout = configReader.getInt(ConfigurationDefaults.managedExtensionExecutorShutdownTimeout);
        // The hook captures the executor and the timeout read above, so the timeout is fixed at
        // construction.
        shutdownHookRegistry.register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "Extension task executor";
            }

            @Override
            public @NotNull ShutdownPriority priority() {
                return ShutdownPriority.MEDIUM;
            }

            @Override
            public void run() {
                // shutdown lets queued tasks finish while refusing new ones. awaitTermination then
                // returns after at most shutdownTimeout seconds, whether or not they are done.
                executor.shutdown();
                try {
                    executor.awaitTermination(shutdownTimeout, TimeUnit.SECONDS);
                } catch (final InterruptedException e) {
                    // Restores the interrupt flag so the code running the hooks can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void addInputOutputTask(final @NotNull OutputTaskContext<T> context, final @NotNull Object input,
                                       final @NotNull T output, final @NotNull InputOutputTask task) {
        executor.execute(() -> {
            final Thread thread = Thread.currentThread();
            final ClassLoader previous = thread.getContextClassLoader();
            // Set before apply so that classes the extension loads through the context loader
            // resolve through its own loader.
            thread.setContextClassLoader(task.getClassLoader());
            // Starts as the given output, so a task that throws still yields the unchanged output.
            T result = output;
            try {
                // The cast is unchecked: apply's result is cast to T without a runtime check, so a
                // value of the wrong type is not caught here.
                result = (T) task.apply(input, output);
            } catch (final Throwable t) {
                log.warn("Extension task {} failed", context.getName(), t);
            } finally {
                // Restored in finally so the pooled thread does not keep the extension's loader
                // for its next task.
                thread.setContextClassLoader(previous);
            }
            // Sits outside the try, so collect runs with whichever result stands, under the
            // thread's previous loader.
            context.collect(result);
        });
    }

    @Override
    public void addInputTask(final @NotNull InputTaskContext context, final @NotNull Object input,
                             final @NotNull AfterAuthenticationCallback task) {
        // Unlike the input-output variant, nothing is reported to the context; a failure is only
        // logged.
        executor.execute(() -> {
            final Thread thread = Thread.currentThread();
            final ClassLoader previous = thread.getContextClassLoader();
            thread.setContextClassLoader(task.getClassLoader());
            try {
                task.accept(input);
            } catch (final Throwable t) {
                log.warn("Extension task {} failed", context.getName(), t);
            } finally {
                thread.setContextClassLoader(previous);
            }
        });
    }
}
