/*
 * Builds TelmeLinPersistence over a java.lang.reflect.Proxy implementing AsyncRetainedStore, whose
 * listAllAsync returns two completed futures holding three entries. loadAll reads them into the
 * snapshot. The test then checks a sorted first page, the total and topic-filtered counts, and a
 * descending filtered query. The executor is a direct one, so tasks given to it run on the calling
 * thread, and the persistence is closed in the finally block.
 */
package messaging;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.vaadin.shared.data.sort.SortDirection;
import config2.ConfigReader;
import config2.ConfigurationDefaults;
import controlcenter.model.CountingEventBus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import persistence.MetricsRegistry;
import retained2.EntryRecord;
import retained2.TelmeLinPersistence;
import retained3.AsyncRetainedStore;
import storage.DataDirectory;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The retained messages as the control center lists them: loaded bucket by bucket from the
 * retained store into the snapshot, then paged, sorted and filtered by topic.
 */
class RetainedSnapshotTest {

    @Test
    void retained_messages_are_loaded_into_the_snapshot_and_queried_by_topic(@TempDir final Path home) throws Exception {
        final AsyncRetainedStore store = (AsyncRetainedStore) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{AsyncRetainedStore.class}, (proxy, method, args) -> {
                    // Only listAllAsync is answered. Any other call throws
                    // UnsupportedOperationException naming the method, so the test fails if
                    // loading calls anything else.
                    if (method.getName().equals("listAllAsync")) {
                        // Two futures, one with a single entry and one with two, so loading has to
                        // combine the results of both.
                        return List.of(
                                Futures.immediateFuture(ImmutableSet.of(new EntryRecord(1_000, 12, "home/kitchen/temp", 60))),
                                Futures.immediateFuture(ImmutableSet.of(
                                        new EntryRecord(2_000, 5, "home/garden/light", 0),
                                        new EntryRecord(3_000, 7, "office/door", 0))));
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        // Xodus needs an even cache thread count (the default of 1 is reported to the foundation)
        final Properties settings = new Properties();
        settings.setProperty(ConfigurationDefaults.controlCenterInformationEntityIterableCacheThreadCount, "2");
        final TelmeLinPersistence persistence = new TelmeLinPersistence(new ConfigReader(settings), store, new CountingEventBus(),
                MoreExecutors.newDirectExecutorService(), new DataDirectory(home.toFile()), new MetricsRegistry(new MetricRegistry()));
        try {
            persistence.loadAll().get(10, TimeUnit.SECONDS);

            // Ascending by topic, the three topics order as home/garden/light, home/kitchen/temp,
            // office/door, and the page holds the first two. Its second element is the kitchen
            // entry, created at 1000 with a payload size of 12.
            final List<EntryRecord> page = persistence.query(0, 2, "Topic", SortDirection.ASCENDING, Map.of());
            assertEquals(List.of("home/garden/light", "home/kitchen/temp"),
                    page.stream().map(EntryRecord::getTopic).toList());
            assertEquals(12, page.get(1).getPayloadSize());
            assertEquals(1_000, page.get(1).getCreationDate());

            assertEquals(3, persistence.count(Map.of()));
            // The filter "home/" matches the two home topics and leaves out office/door.
            assertEquals(2, persistence.count(Map.of("Topic", "home/")));
            assertEquals(List.of("office/door"),
                    persistence.query(0, 10, "Topic", SortDirection.DESCENDING, Map.of("Topic", "office")).stream()
                            .map(EntryRecord::getTopic).toList());
        } finally {
            persistence.close();
        }
    }
}
