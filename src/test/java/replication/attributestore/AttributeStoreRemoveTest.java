package attributestore;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import app.futures.DirectFutureUtils;
import app.futures.FutureUtils;
import bucket.BucketRegistry;
import clock.ClockStore;
import cluster5.ClusterMessenger;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingletonModule;
import config2.ConfigReader;
import matcher.ExecutorProvider;
import net.openhft.hashing.LongHashFunction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import persistence.provider.AttributePersistenceProvider;
import shutdown.ShutdownHookRegistry;
import storage.DataDirectory;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * remove takes the entry out of the node's attribute storage and hands back the value it had.
 */
class AttributeStoreRemoveTest {

    @TempDir
    File home;

    @Test
    void remove_returns_the_previous_value_and_leaves_no_entry() throws Exception {
        FutureUtils.instance = new DirectFutureUtils(MoreExecutors.newDirectExecutorService());
        final Properties settings = new Properties();
        settings.setProperty("persistence.bucket.count", "4");
        final ConfigReader config = new ConfigReader(settings);
        final Injector injector = Guice.createInjector(new LazySingletonModule(), new AbstractModule() {
            @Override
            protected void configure() {
                bind(ConfigReader.class).toInstance(config);
                bind(DataDirectory.class).toInstance(new DataDirectory(home));
                bind(MetricRegistry.class).toInstance(new MetricRegistry());
            }
        });
        final BucketRegistry registry = new BucketRegistry("test", LongHashFunction.xx(), null);
        registry.addNode("A");
        // A single node: the replicated delete finds no other node to go to.
        final ClusterMessenger messenger = (ClusterMessenger) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ClusterMessenger.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getLocalNodeId":
                            return "A";
                        case "queryKeys":
                            return Set.of("A");
                        default:
                            throw new AssertionError("not expected: " + method);
                    }
                });
        final AttributeStore store = new AttributeStoreImpl(injector.getInstance(AttributePersistenceProvider.class).get(),
                injector.getInstance(ExecutorProvider.class), registry, messenger, new ClockStore(),
                new ClusterIdGenerator("A"), new ClusterContext(config), config);
        final CompoundKey key = new CompoundKey(new PrimaryKey(false, "client-1"), "color");

        assertTrue(store.putConditional(key, "blue".getBytes(StandardCharsets.UTF_8), TimeGuard.systemClock).get().getApplied());
        assertArrayEquals("blue".getBytes(StandardCharsets.UTF_8), store.remove(key).get());
        assertNull(store.get(key).get());
        assertNull(store.remove(key).get());
        // Closes the storage and stops the store's executors.
        injector.getInstance(ShutdownHookRegistry.class).runHooks();
    }
}
