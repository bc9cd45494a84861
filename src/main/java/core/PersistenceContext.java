/*
 * Collects the persistences that open while the program runs and closes them in reverse order of
 * registration when the shutdown hook runs. Callers hand each persistence to register; the
 * constructor installs the hook, so closing is wired up as soon as the singleton is created.
 */
package core;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import javax.inject.Inject;
import javax.inject.Singleton;
import java.util.ArrayList;
import java.util.List;

/**
 * What the persistences share: they register here when they open, and are closed, last opened
 * first, when the program shuts down.
 */
@Singleton
public class PersistenceContext {

    private static final Logger log = LoggerFactory.getLogger(PersistenceContext.class);

    /**
     * Guarded by its own monitor and kept in registration order, which is the order that closeAll
     * reverses.
     */
    private final @NotNull List<AutoCloseable> persistences = new ArrayList<>();

    @Inject
    public PersistenceContext(final @NotNull ShutdownHookRegistry shutdownHookRegistry) {
        // Registered in the constructor, so the hook is in place before any persistence can
        // register.
        shutdownHookRegistry.register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "Persistence shutdown";
            }

            @Override
            public @NotNull ShutdownPriority priority() {
                return ShutdownPriority.LOW;
            }

            @Override
            public void run() {
                closeAll();
            }
        });
    }

    public void register(final @NotNull AutoCloseable persistence) {
        synchronized (persistences) {
            persistences.add(persistence);
        }
    }

    public void closeAll() {
        final List<AutoCloseable> toClose;
        // Copying and clearing under the lock lets the close calls run outside it, and a second
        // closeAll finds an empty list, so no persistence is closed twice for one registration.
        synchronized (persistences) {
            toClose = new ArrayList<>(persistences);
            persistences.clear();
        }
        // Walks backwards: persistences registered as A, B, C are closed as C, B, A.
        for (int i = toClose.size() - 1; i >= 0; i--) {
            try {
                toClose.get(i).close();
            } catch (final Exception e) {
                log.warn("Closing persistence {} failed", toClose.get(i), e);
            }
        }
    }
}
