package messaging;

import app.mqtt.base.UserProperties2;
import bucket.BucketRegistry;
import cluster4.ClusterStore;
import cluster5.ClusterMessenger;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingletonModule;
import com.hivemq.extension.sdk.api.services.publish.RetainedMessageStore;
import config2.ConfigReader;
import core.PersistenceContext;
import net.openhft.hashing.LongHashFunction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import qos.Qos;
import qualifiers.ClusterQualifier;
import retained2.TelmeLin;
import retained2.TelmeLinStore2;
import retained2.TelmeLinStoreImpl;
import retained3.RetainedStore;
import retainedstorage.FileNativeRetainedStore;
import storage.DataDirectory;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Retained messages read through the SDK's RetainedMessageStore as ServicesModule binds it
 * (TelmeLinStoreImpl) over the retained store that PersistenceModule binds (FILE_NATIVE).
 */
class RetainedMessageStoreTest {

    private static <T> T unused(final Class<T> type) {
        return type.cast(Proxy.newProxyInstance(RetainedMessageStoreTest.class.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    throw new UnsupportedOperationException(method.getName());
                }));
    }

    @Test
    void retained_message_is_read_back_through_the_sdk_store(@TempDir final Path home) {
        final Properties settings = new Properties();
        settings.setProperty("persistence.bucket.count", "64");
        final Injector injector = Guice.createInjector(new LazySingletonModule(), new AbstractModule() {
            @Override
            protected void configure() {
                bind(ConfigReader.class).toInstance(new ConfigReader(settings));
                bind(DataDirectory.class).toInstance(new DataDirectory(home.toFile()));
                bind(MetricRegistry.class).toInstance(new MetricRegistry());
                bind(RetainedStore.class).to(FileNativeRetainedStore.class);
                // the cluster side is not reached by the blocking read
                bind(ClusterMessenger.class).toInstance(unused(ClusterMessenger.class));
                bind(ClusterStore.class).toInstance(unused(ClusterStore.class));
                bind(BucketRegistry.class).annotatedWith(ClusterQualifier.class)
                        .toInstance(new BucketRegistry("retained", LongHashFunction.xx(), null));
                bind(RetainedMessageStore.class).to(TelmeLinStoreImpl.class).in(LazySingleton.class);
            }
        });
        try {
            final long now = System.currentTimeMillis();
            injector.getInstance(RetainedStore.class).put(new TelmeLin("home/door", Qos.EXACTLY_ONCE,
                    "open".getBytes(StandardCharsets.UTF_8), now, "text/plain", null, null, UserProperties2.EMPTY,
                    null, 120L, false), "home/door", now, false, 120);

            final TelmeLinStore2 store = (TelmeLinStore2) injector.getInstance(RetainedMessageStore.class);
            final TelmeLin message = store.getBlocking("home/door");
            assertFalse(message.isEmpty());
            assertArrayEquals("open".getBytes(StandardCharsets.UTF_8), message.getPayload());
            assertEquals(Qos.EXACTLY_ONCE, message.getQos());
            assertEquals(120L, message.getMessageExpiryInterval());

            // a topic without a retained message gives the empty message, never null
            assertTrue(store.getBlocking("home/window").isEmpty());
        } finally {
            injector.getInstance(PersistenceContext.class).closeAll();
        }
    }
}
