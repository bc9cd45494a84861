/*
 * Builds the payload and retained message stores through injectors configured only by settings,
 * then closes them and opens the same folder again to check that the data is still there. Each
 * type, FILE and FILE_NATIVE, is tested in its own subfolder. The payload test covers reference
 * counts, links, paging and removing unreferenced payloads. The retained test covers reading
 * messages back, expiry, paging with a cursor and listing topics. The last test covers the async
 * retained store: topic filters with wildcards, and removal by writing a null message.
 */
package foundation;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingletonModule;
import config2.ConfigReader;
import core.PersistenceContext;
import filestore.ChangeQueue;
import matcher.MessageHolder;
import message.RetainedMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import payload.FileNativePayloadStore;
import payload.PayloadPersistence;
import payload.PayloadPersistenceProvider;
import payload.RocksPayloadStore;
import qos.Qos;
import retained2.TelmeLin;
import retained3.RetainedStore;
import retainedstorage.FileNativeRetainedStore;
import retainedstorage.RocksRetainedStore;
import app.mqtt.base.UserProperties2;
import storage.DataDirectory;
import app.guice.annotations.BlockingExecutor;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import retained.AsyncRetainedStoreProvider;
import retained3.AsyncRetainedStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The payload and retained message stores as the program's modules bind them: chosen by
 * payload-persistence.type / retained-message-persistence.type, kept under the data folder, and
 * read back after a restart.
 */
class PayloadAndRetainedStoresTest {

    /**
     * Both settings get the same type, so the payload and retained stores come from matching
     * implementations; each call builds a new injector, so calling it again on the same folder
     * acts as a restart.
     */
    private static Injector injector(final File home, final String type) {
        final Properties settings = new Properties();
        settings.setProperty("payload-persistence.type", type);
        settings.setProperty("retained-message-persistence.type", type);
        return Guice.createInjector(new LazySingletonModule(), new AbstractModule() {
            @Override
            protected void configure() {
                bind(ConfigReader.class).toInstance(new ConfigReader(settings));
                bind(DataDirectory.class).toInstance(new DataDirectory(home));
                bind(MetricRegistry.class).toInstance(new MetricRegistry());
                // as CoreModule binds it
                bind(PayloadPersistence.class).toProvider(PayloadPersistenceProvider.class);
            }
        });
    }

    @Test
    void payloadsAreStoredByTypeKeptAcrossRestartAndRemovedWhenUnreferenced(@TempDir final Path home) {
        // Each type writes into its own subfolder, so the two implementations never open each
        // other's files.
        for (final String type : new String[]{"FILE_NATIVE", "FILE"}) {
            final File folder = home.resolve(type).toFile();
            Injector injector = injector(folder, type);
            PayloadPersistence payloads = injector.getInstance(PayloadPersistence.class);
            // FILE must give the Rocks-based store, and any other type here must give the
            // file-native store.
            final Class<?> expected = type.equals("FILE") ? RocksPayloadStore.class : FileNativePayloadStore.class;
            assertInstanceOf(expected, payloads);

            payloads.put(5L, "kept".getBytes(StandardCharsets.UTF_8));
            payloads.put(6L, "dropped".getBytes(StandardCharsets.UTF_8));
            payloads.link(42L, 5L);
            // Adding 2 references returns 2, so the count started at 0: neither the puts nor the
            // link added a reference.
            assertEquals(2, payloads.addReferences(5L, 2));
            // the references survive a new put of the same payload
            payloads.put(5L, "kept".getBytes(StandardCharsets.UTF_8));
            // Removing one reference leaves 2 − 1 = 1, which shows the second put did not reset
            // the count.
            assertEquals(1, payloads.addReferences(5L, -1));
            // closeAll releases the store's files before a new injector opens the same folder.
            injector.getInstance(PersistenceContext.class).closeAll();

            injector = injector(folder, type);
            payloads = injector.getInstance(PayloadPersistence.class);
            // The payload and the link from 42 to 5 are both read back after the restart.
            assertArrayEquals("kept".getBytes(StandardCharsets.UTF_8), payloads.get(5L));
            assertEquals(5L, payloads.getPayloadId(42L));
            // A null start gives the page from the first id, here both 5 and 6; starting at 6
            // returns 6 itself, so the start id is included.
            assertEquals(Set.of(5L, 6L), payloads.getPage(null, 10).keySet());
            assertEquals(Set.of(6L), payloads.getPage(6L, 10).keySet());

            // Only payload 6 has no references, so one payload is removed, and payload 5, which
            // still holds one reference, stays.
            assertEquals(1, payloads.removeUnreferenced());
            assertNull(payloads.get(6L));
            assertArrayEquals("kept".getBytes(StandardCharsets.UTF_8), payloads.get(5L));
            // The payload files live under data/persistence/payload_store inside the home folder
            // the injector was given.
            assertTrue(new File(folder, "data/persistence/payload_store").isDirectory());
            injector.getInstance(PersistenceContext.class).closeAll();
        }
    }

    /**
     * Builds a QoS 1 retained message with the given topic, UTF-8 payload, timestamp and expiry;
     * the content type and response topic are fixed, and the remaining fields are empty or null.
     */
    private static TelmeLin retained(final String topic, final String payload, final long timestamp, final Long expiry) {
        return new TelmeLin(topic, Qos.AT_LEAST_ONCE, payload.getBytes(StandardCharsets.UTF_8), timestamp, "text/plain", "reply",
                null, UserProperties2.EMPTY, null, expiry, false);
    }

    /**
     * Maps a type setting to the retained store class, matching the payload choice: FILE gives the
     * Rocks-based store and any other value the file-native store.
     */
    private static Class<? extends RetainedStore> storeClass(final String type) {
        return type.equals("FILE") ? RocksRetainedStore.class : FileNativeRetainedStore.class;
    }

    @Test
    void retainedMessagesReadBackExpireAndPage(@TempDir final Path home) {
        for (final String type : new String[]{"FILE_NATIVE", "FILE"}) {
            final File folder = home.resolve(type).toFile();
            Injector injector = injector(folder, type);
            // as PersistenceModule picks it
            RetainedStore store = injector.getInstance(storeClass(type));
            // Taking one reference time means the stored timestamps and the later expiry check all
            // measure against the same instant.
            final long now = System.currentTimeMillis();
            // Expiry -1 goes with a message built with no expiry; b/1 is stamped 10,000 ms before
            // now with an expiry of 1, so it is already expired when checked against now.
            store.put(retained("a/1", "one", now - 1000, null), "a/1", now - 1000, false, -1);
            store.put(retained("a/2", "two", now, 60L), "a/2", now, false, 60);
            store.put(retained("b/1", "gone", now - 10_000, 1L), "b/1", now - 10_000, false, 1);
            injector.getInstance(PersistenceContext.class).closeAll();

            injector = injector(folder, type);
            store = injector.getInstance(storeClass(type));
            final RetainedMessage one = store.get("a/1");
            assertArrayEquals("one".getBytes(StandardCharsets.UTF_8), one.getPayload());
            assertEquals(now - 1000, one.getTimestamp());
            assertEquals("text/plain", one.getContentType());
            assertEquals(Qos.AT_LEAST_ONCE, one.getQos());
            // a/1 was stored without an expiry, so getExpiry returns null, while a/2 keeps its 60.
            assertNull(store.getExpiry("a/1"));
            assertEquals(60L, store.getExpiry("a/2"));

            // the expired message is not handed out, and expire() removes it
            assertNull(store.get("b/1"));
            // Only b/1 is expired at now; the 10 limits how many topics are returned.
            assertEquals(Set.of("b/1"), store.listExpired(now, 10));
            store.expire(10);
            // expire removes b/1, which leaves a/1 and a/2.
            assertEquals(2, store.size());

            // two pages of one message each through the cursor
            final ChangeQueue cursor = new ChangeQueue(1);
            final Map<String, MessageHolder<RetainedMessage>> first = store.fetchAll(topic -> true, 1, cursor, false);
            assertEquals(Set.of("a/1"), first.keySet());
            // After the first page the cursor is INPROGRESS; after the second it reaches END, and
            // a/1 comes before a/2.
            assertEquals(ChangeQueue.CursorState.INPROGRESS, cursor.getState());
            final Map<String, MessageHolder<RetainedMessage>> second = store.fetchAll(topic -> true, 1, cursor, false);
            assertEquals(Set.of("a/2"), second.keySet());
            assertEquals(ChangeQueue.CursorState.END, cursor.getState());
            // Listing under the prefix a/ with a limit of 1 yields the single entry a.
            assertEquals(Set.of("a"), store.listTopics("a/", topic -> true, 1));
            // Closes the stores so the next loop pass and the temp folder cleanup find no open
            // files.
            injector.getInstance(PersistenceContext.class).closeAll();
        }
    }

    @Test
    void asyncStoreMatchesTopicFiltersAndRemovesWithNullMessage(@TempDir final Path home) throws Exception {
        final Properties settings = new Properties();
        // A single-thread executor is bound as the @BlockingExecutor service, and it is shut down
        // at the end of the test.
        final ListeningExecutorService executor = MoreExecutors.listeningDecorator(java.util.concurrent.Executors.newSingleThreadExecutor());
        final Injector injector = Guice.createInjector(new LazySingletonModule(), new cluster5.ClusterModule(), new cluster5.ClusterBucketsModule(), new AbstractModule() {
            @Override
            protected void configure() {
                bind(ConfigReader.class).toInstance(new ConfigReader(settings));
                bind(DataDirectory.class).toInstance(new DataDirectory(home.toFile()));
                bind(MetricRegistry.class).toInstance(new MetricRegistry());
                bind(ListeningExecutorService.class).annotatedWith(BlockingExecutor.class).toInstance(executor);
                // as PersistenceModule binds them
                bind(RetainedStore.class).to(FileNativeRetainedStore.class);
                bind(AsyncRetainedStore.class).toProvider(AsyncRetainedStoreProvider.class);
            }
        });
        final AsyncRetainedStore store = injector.getInstance(AsyncRetainedStore.class);
        final long now = System.currentTimeMillis();
        // Each write is awaited with get before the next, so all three topics are stored before
        // any lookup.
        store.putAsync("home/kitchen/temp", retained("home/kitchen/temp", "21", now, null), 0).get();
        store.putAsync("home/hall/temp", retained("home/hall/temp", "19", now, null), 0).get();
        store.putAsync("home/hall", retained("home/hall", "on", now, null), 0).get();

        // The '+' wildcard matches exactly one level, so both temp topics match but home/hall does
        // not.
        assertEquals(Set.of("home/kitchen/temp", "home/hall/temp"), store.listTopicsAsync("home/+/temp").get());
        // Under the MQTT rules '#' also matches its parent level, so home/hall matches along with
        // home/hall/temp.
        assertEquals(Set.of("home/hall/temp", "home/hall"), store.listTopicsAsync("home/hall/#").get());
        // A filter with no wildcards matches only the identical topic.
        assertEquals(Set.of("home/hall"), store.listTopicsAsync("home/hall").get());

        // Writing a null message removes the topic, so get returns null and two topics are left.
        store.putFullAsync("home/hall", null, new client.ClientRef(), now).get();
        assertNull(store.getAsync("home/hall").get());
        assertEquals(2, store.size());
        // Stops the executor thread, then closes the stores the injector opened.
        executor.shutdown();
        injector.getInstance(PersistenceContext.class).closeAll();
    }
}
