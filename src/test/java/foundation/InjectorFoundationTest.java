/*
 * Checks the injector foundations: lazy singletons, the @PostConstruct hook registration and the
 * shutdown hook registry. The first test binds a proxy TempFileStore and a temp DataDirectory,
 * then gets CleanupRegistrar and runs the hooks, checking that deleteAll runs exactly once even
 * across two runs. The second test shows that a lazy singleton is not created by a
 * PRODUCTION-stage injector until it is first asked for. The third test checks the priority order
 * of hooks and that a hook which throws does not stop the rest.
 */
package foundation;

import app.runtime.PersistenceFolderProvider;
import app.trace.io.CleanupRegistrar;
import app.trace.io.TempFileStore;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Stage;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingletonModule;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;
import storage.DataDirectory;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InjectorFoundationTest {

    /**
     * Counts its constructions in a static counter, so the test that uses it resets the counter
     * first.
     */
    @LazySingleton
    static class Counted {
        static final AtomicInteger created = new AtomicInteger();

        Counted() {
            created.incrementAndGet();
        }
    }

    @Test
    void postConstructRegistersTheCleanupHookAndShutdownRunsIt(@TempDir final Path home) {
        final AtomicInteger deletes = new AtomicInteger();
        // A dynamic proxy stands in for the TempFileStore interface: it counts deleteAll calls and
        // returns null for every method, so only methods that return void or an object may be
        // called on it.
        final TempFileStore store = (TempFileStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{TempFileStore.class}, (proxy, method, args) -> {
                    if (method.getName().equals("deleteAll")) {
                        deletes.incrementAndGet();
                    }
                    return null;
                });
        final DataDirectory dataDirectory = new DataDirectory(home.toFile());
        // In the PRODUCTION stage Guice creates eager singletons when the injector is built, and
        // ShutdownHookRegistry is bound as one so that every class injected with it gets the same
        // instance.
        final Injector injector = Guice.createInjector(Stage.PRODUCTION, new LazySingletonModule(), new AbstractModule() {
            @Override
            protected void configure() {
                bind(ShutdownHookRegistry.class).asEagerSingleton();
                bind(TempFileStore.class).toInstance(store);
                bind(DataDirectory.class).toInstance(dataDirectory);
            }
        });
        // This is the same registry instance CleanupRegistrar receives, so its hooks can be run
        // from here.
        final ShutdownHookRegistry registry = injector.getInstance(ShutdownHookRegistry.class);

        // @PostConstruct register() runs through the LazySingletonModule
        injector.getInstance(CleanupRegistrar.class);
        // Getting the registrar only registers its hook; nothing is deleted yet.
        assertEquals(0, deletes.get());
        registry.runHooks();
        // One run of the hooks calls deleteAll once, and the registry then reports that it is
        // shutting down.
        assertEquals(1, deletes.get());
        assertTrue(registry.isShuttingDown());
        // a second run does nothing
        registry.runHooks();
        // After the second run the count is still 1, so the hooks ran only once.
        assertEquals(1, deletes.get());

        // @LazySingleton: one instance per injector, the same the first commit's classes get
        assertSame(injector.getInstance(PersistenceFolderProvider.class), injector.getInstance(PersistenceFolderProvider.class));
        // The persistence folder must lie under the data folder inside the temp home; the paths
        // are compared as absolute strings.
        assertTrue(injector.getInstance(PersistenceFolderProvider.class).getPersistenceFolder().getPath()
                .startsWith(new java.io.File(home.toFile(), "data").getAbsolutePath()));
    }

    @Test
    void lazySingletonIsNotCreatedEagerlyInProductionStage() {
        // The counter is static and outlives each test, so it is set to 0 before counting.
        Counted.created.set(0);
        final Injector injector = Guice.createInjector(Stage.PRODUCTION, new LazySingletonModule(), new AbstractModule() {
            @Override
            protected void configure() {
                bind(Counted.class);
            }
        });
        // A PRODUCTION-stage injector would create ordinary singletons at this point, but the lazy
        // one has not been built yet.
        assertEquals(0, Counted.created.get());
        assertSame(injector.getInstance(Counted.class), injector.getInstance(Counted.class));
        // Two lookups made exactly one instance.
        assertEquals(1, Counted.created.get());
    }

    @Test
    void hooksRunByPriorityAndAFailingHookDoesNotStopTheOthers() {
        final ShutdownHookRegistry registry = new ShutdownHookRegistry();
        final List<String> ran = new ArrayList<>();
        // The hooks are added out of priority order, and through both register and add, so the
        // order that runs must come from priority alone.
        registry.register(hook("low", ShutdownHook.ShutdownPriority.LOW, ran, false));
        registry.add(hook("first", ShutdownHook.ShutdownPriority.FIRST, ran, true));
        registry.register(hook("medium", ShutdownHook.ShutdownPriority.MEDIUM, ran, false));

        registry.runHooks();

        // The FIRST hook threw, yet the medium and low hooks still ran afterwards, in priority
        // order.
        assertEquals(List.of("first", "medium", "low"), ran);
    }

    /**
     * Builds a hook that records its name when run and then throws if fail is set.
     */
    private static ShutdownHook hook(final String name, final ShutdownHook.ShutdownPriority priority,
                                     final List<String> ran, final boolean fail) {
        return new ShutdownHook() {
            @Override
            public String name() {
                return name;
            }

            @Override
            public ShutdownPriority priority() {
                return priority;
            }

            @Override
            public void run() {
                // The name is recorded before the throw, so a failing hook still shows up in ran.
                ran.add(name);
                if (fail) {
                    throw new IllegalStateException("failing hook");
                }
            }
        };
    }
}
