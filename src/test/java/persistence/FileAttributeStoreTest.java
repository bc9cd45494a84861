/*
 * Tests the attribute store that AttributePersistenceProvider supplies on an injector built by
 * PersistenceTestInjector over a temporary home folder. Values are written with a compound key, a
 * timestamp and a trailing index, and read back with that same index. One test closes everything
 * through PersistenceContext and builds a second injector over the same folder to show the data is
 * kept on disk. The others check removal by timestamp, keys that share a prefix, and page-by-page
 * reads driven by a ChangeQueue cursor. Each test ends with closeAll.
 */
package persistence;

import attributestore.CompoundKey;
import attributestore.KeyedItemBundle;
import attributestore.PrimaryKey;
import attributestore.TimestampedValue;
import com.google.common.collect.ImmutableList;
import com.google.inject.Injector;
import core.PersistenceContext;
import filestore.ChangeQueue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import persistence.provider.AttributePersistenceProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileAttributeStoreTest {

    @TempDir
    File home;

    /**
     * Each call builds a new injector over the same home, so a second call reopens whatever the
     * first one wrote.
     */
    private Injector injector() {
        return PersistenceTestInjector.create(home);
    }

    /**
     * The secondary part may be null, as the key for b shows.
     */
    private static CompoundKey key(final String primary, final String secondary) {
        return new CompoundKey(new PrimaryKey(false, primary), secondary);
    }

    @Test
    void attributes_are_kept_in_the_data_folder_and_there_after_reopening() {
        Injector injector = injector();
        TelmeLinPersistence store = injector.getInstance(AttributePersistenceProvider.class).get();
        store.storePayload(key("client-1", "color"), "blue".getBytes(StandardCharsets.UTF_8), 42L, 1);
        // Everything is closed before the folder is checked and reopened, so the reread comes from
        // disk.
        injector.getInstance(PersistenceContext.class).closeAll();

        assertTrue(new File(home, "data/persistence/attribute_store").isDirectory());

        injector = injector();
        store = injector.getInstance(AttributePersistenceProvider.class).get();
        final TimestampedValue entry = store.getPayloadEntry(key("client-1", "color"), 1);
        assertNotNull(entry);
        assertArrayEquals("blue".getBytes(StandardCharsets.UTF_8), entry.getValue());
        assertEquals(42L, entry.getTimestamp());
        // client-1 has one secondary key, color, so one entry is listed for it.
        assertEquals(1, store.getClientSubscriptions(new PrimaryKey(false, "client-1"), 1).size());
        injector.getInstance(PersistenceContext.class).closeAll();
    }

    @Test
    void a_removal_by_timestamp_leaves_newer_entries_and_removes_older_ones() {
        final Injector injector = injector();
        final TelmeLinPersistence store = injector.getInstance(AttributePersistenceProvider.class).get();
        store.storePayload(key("k", "a"), new byte[]{1}, 100L, 0);

        // The entry was stored at 100. Asking with 99 returns null and leaves it in place, while
        // asking with 100 returns it and removes it, so only entries at or before the given
        // timestamp are taken.
        assertNull(store.getPayloadEntryByTimestamp(key("k", "a"), 99L, 0));
        assertNotNull(store.getPayloadEntry(key("k", "a"), 0));

        final TimestampedValue removed = store.getPayloadEntryByTimestamp(key("k", "a"), 100L, 0);
        assertNotNull(removed);
        assertNull(store.getPayloadEntry(key("k", "a"), 0));
        injector.getInstance(PersistenceContext.class).closeAll();
    }

    @Test
    void keys_that_share_a_prefix_stay_apart_and_pages_resume_after_the_last_key() {
        final Injector injector = injector();
        final TelmeLinPersistence store = injector.getInstance(AttributePersistenceProvider.class).get();
        store.storePayload(key("a", "x"), new byte[]{1}, 1L, 2);
        store.storePayload(key("ab", "y"), new byte[]{2}, 2L, 2);
        // A null secondary key and a null payload are stored without complaint.
        store.storePayload(key("b", null), null, 3L, 2);

        // a and ab share a prefix, yet the lookup for a returns one entry, not two.
        assertEquals(1, store.getClientSubscriptions(new PrimaryKey(false, "a"), 2).size());

        final ChangeQueue queue = new ChangeQueue(1);
        // Given a ChangeQueue built with 1, the first page holds one bundle and leaves the cursor
        // in progress.
        final ImmutableList<KeyedItemBundle> first = store.getRetainedMessages(value -> true, 2, queue);
        assertEquals(1, first.size());
        assertEquals(ChangeQueue.CursorState.INPROGRESS, queue.getState());
        int pages = 1;
        int keys = first.size();
        // Each further call resumes after the last key returned and moves the cursor on until it
        // reports END.
        while (queue.getState() != ChangeQueue.CursorState.END) {
            keys += store.getRetainedMessages(value -> true, 2, queue).size();
            pages++;
        }
        // All three keys come back across the pages, with no key repeated or skipped, and they
        // take at least three pages.
        assertEquals(3, keys);
        assertTrue(pages >= 3);
        injector.getInstance(PersistenceContext.class).closeAll();
    }
}
