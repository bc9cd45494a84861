package shutdown;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.inject.Inject;
import javax.inject.Singleton;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the shutdown hooks and runs them once, by priority (hooks of one priority in the order
 * they were registered), either from the JVM's shutdown or when {@link #runHooks()} is called.
 */
@Singleton
public class ShutdownHookRegistry {

    private static final Logger log = LoggerFactory.getLogger(ShutdownHookRegistry.class);

    private final @NotNull List<ShutdownHook> hooks = new ArrayList<>();
    private final @NotNull AtomicBoolean shuttingDown = new AtomicBoolean(false);
    private final @NotNull Thread jvmHook;

    @Inject
    public ShutdownHookRegistry() {
        jvmHook = new Thread(this::runHooks, "shutdown-hooks");
        Runtime.getRuntime().addShutdownHook(jvmHook);
    }

    public void register(final @NotNull ShutdownHook hook) {
        synchronized (hooks) {
            hooks.add(hook);
        }
    }

    public void add(final @NotNull ShutdownHook hook) {
        register(hook);
    }

    /**
     * @return true once the hooks started to run
     */
    public boolean isShutdown() {
        return shuttingDown.get();
    }

    public boolean isShuttingDown() {
        return isShutdown();
    }

    /**
     * Runs every registered hook once; a second call does nothing. A hook that throws is logged
     * and the next one runs.
     */
    public void runHooks() {
        if (!shuttingDown.compareAndSet(false, true)) {
            return;
        }
        final List<ShutdownHook> ordered;
        synchronized (hooks) {
            ordered = new ArrayList<>(hooks);
        }
        ordered.sort(Comparator.comparing(ShutdownHook::priority));
        for (final ShutdownHook hook : ordered) {
            log.debug("Running shutdown hook {}", hook.name());
            try {
                hook.run();
            } catch (final Throwable t) {
                log.warn("Shutdown hook {} failed", hook.name(), t);
            }
        }
        if (Thread.currentThread() != jvmHook) {
            try {
                Runtime.getRuntime().removeShutdownHook(jvmHook);
            } catch (final IllegalStateException ignored) {
                // the JVM is already shutting down
            }
        }
    }
}
