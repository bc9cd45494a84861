/*
 * Starts a full program in a temporary home with client events enabled and four buckets, then
 * drives its ClientEventPersistence directly. Events are written as one byte block per bucket,
 * client bucket and time frame, with an id array and an offset array that split the block between
 * ids. They are then read back per id over an inclusive frame range, or deleted once their frame
 * falls outside the configured retention. Both tests take the bucket from bucketIndex and the
 * frame start from timeFrameOffset, so they write only where the persistence itself would.
 */
package app.clientevents;

import app.runtime.Main;
import cluster.ClusterNodeTest;
import com.google.inject.Injector;
import config2.ConfigurationDefaults;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Client events kept in RocksDB under the data folder, read back per client and time range.
 */
class ClientEventPersistenceTest {

    /**
     * JUnit hands each test a new folder, so every test starts the program on empty storage.
     */
    @TempDir
    Path home;

    private Injector injector;
    private ClientEventPersistence persistence;

    @BeforeEach
    void start() throws Exception {
        // Runs before each test and is undone by stop after it, so each test gets a program of its
        // own.
        injector = ClusterNodeTest.startProgram(home, ConfigurationDefaults.clientEventsEnabled + "=true",
                ConfigurationDefaults.bucketCount + "=4", "cluster.node-id=node1");
        persistence = injector.getInstance(ClientEventPersistence.class);
    }

    @AfterEach
    void stop() {
        Main.stop(injector);
    }

    @Test
    void events_are_stored_under_the_data_folder_and_read_per_client_and_time_range() {
        final int clientBucket = 1;
        // The same bucket value has to go to addEvents, fetchEvents and deleteExpired, or the
        // reads look in another bucket.
        final int bucket = persistence.bucketIndex(clientBucket);
        final long frame1 = alignedFrame(bucket);
        // The following frame of the same bucket, one frame duration later.
        final long frame2 = frame1 + persistence.timeFrameDuration;

        // The offsets split the five bytes between the ids: "a" gets bytes 0 to 2 ({1, 2, 3}) and
        // "b" gets bytes from 3 to the end ({4, 5}); the last argument is the number of ids.
        persistence.addEvents(bucket, clientBucket, frame1, new String[]{"a", "b"}, new int[]{0, 3},
                new byte[]{1, 2, 3, 4, 5}, 2);
        persistence.addEvents(bucket, clientBucket, frame2, new String[]{"a"}, new int[]{0}, new byte[]{9}, 1);

        assertTrue(new File(home.toFile(), "data/persistence/" + ClientEventPersistence.CLIENT_EVENTS_NAME).isDirectory());

        // Both ends of the range are inclusive, so until = frame2 takes in the second frame; the
        // buckets come back in frame order.
        final EventsResult both = persistence.fetchEvents(bucket, clientBucket, "a", frame1, frame2);
        assertEquals(2, both.buckets.size());
        assertEquals(frame1, both.buckets.get(0).timeFrame);
        assertArrayEquals(new byte[]{1, 2, 3}, both.buckets.get(0).data);
        assertArrayEquals(new byte[]{9}, both.buckets.get(1).data);
        // Long.MAX_VALUE as next timestamp means there is no further page to ask for.
        assertEquals(Long.MAX_VALUE, both.nextTimestamp);

        // Starting at frame2 leaves frame1 out.
        final EventsResult onlySecond = persistence.fetchEvents(bucket, clientBucket, "a", frame2, frame2);
        assertEquals(1, onlySecond.buckets.size());
        assertArrayEquals(new byte[]{9}, onlySecond.buckets.get(0).data);

        final List<ClientEventsGetResponse.ClientEventBucket> ofB =
                persistence.fetchEvents(bucket, clientBucket, "b", frame1, frame2).buckets;
        assertEquals(1, ofB.size());
        assertArrayEquals(new byte[]{4, 5}, ofB.get(0).data);

        // An id with no events gives an empty list, not null.
        assertTrue(persistence.fetchEvents(bucket, clientBucket, "unknown", frame1, frame2).buckets.isEmpty());
    }

    @Test
    void time_frames_older_than_the_retention_are_deleted() {
        final int clientBucket = 2;
        final int bucket = persistence.bucketIndex(clientBucket);
        final long frame = alignedFrame(bucket);
        persistence.addEvents(bucket, clientBucket, frame, new String[]{"c"}, new int[]{0}, new byte[]{7}, 1);

        final long retention = injector.getInstance(config2.ConfigContext.class).getClientEventsConfig().getRetentionMillis();
        // still inside the retention: kept
        persistence.deleteExpired(bucket, frame + retention - persistence.timeFrameDuration);
        // Deleting at a time one frame duration inside the retention keeps the frame.
        assertEquals(1, persistence.fetchEvents(bucket, clientBucket, "c", frame, frame).buckets.size());

        // Two frame durations past the retention leave a margin, so the frame counts as expired
        // whatever the rounding in deleteExpired.
        persistence.deleteExpired(bucket, frame + retention + 2L * persistence.timeFrameDuration);
        assertTrue(persistence.fetchEvents(bucket, clientBucket, "c", frame, frame).buckets.isEmpty());
    }

    /**
     * The start of the bucket's time frame an hour ago (events older than the retention are gone
     * when the persistence starts).
     */
    private long alignedFrame(final int bucket) {
        final long hourAgo = System.currentTimeMillis() - 3_600_000L;
        // Subtracting the offset within the frame gives the frame's start; the bucket is passed
        // because the offset depends on it, e.g. an offset of 40 puts the frame start 40 ms before
        // hourAgo.
        return hourAgo - persistence.timeFrameOffset(hourAgo, bucket);
    }
}
