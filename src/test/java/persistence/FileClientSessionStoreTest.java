/*
 * Tests the client session store from ClientSessionPersistenceProvider on injectors built by
 * PersistenceTestInjector over a temporary home. Sessions are written with a bucket index that
 * ShardRouter computes for four buckets, matching the bucket count the injector configures, and
 * deleted or changed with that same index. The tests check that a session survives closing and
 * reopening, that paged reads through a ChangeQueue return each session once, and that setting an
 * expiry changes only sessions that already exist.
 */
package persistence;

import com.google.inject.Injector;
import core.PersistenceContext;
import filestore.ChangeQueue;
import matcher.MessageHolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import persistence.provider.ClientSessionPersistenceProvider;
import routing.ShardRouter;
import session.ClientSession;

import java.io.File;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileClientSessionStoreTest {

    @TempDir
    File home;

    @Test
    void a_session_written_is_in_the_data_folder_and_there_after_reopening() {
        Injector injector = PersistenceTestInjector.create(home);
        ClientSessionPersistence store = injector.getInstance(ClientSessionPersistenceProvider.class).get();
        // The bucket is computed once and reused for the create and the delete of the same client.
        final int bucket = ShardRouter.getBucketIndex("client-1", 4);
        // The session is created with node-A, an expiry of 3600 and the flag false, and after
        // reopening it reads back as that node, that expiry and not clean start.
        store.createClientSession("client-1", "node-A", 3600, false, bucket, 7L);
        injector.getInstance(PersistenceContext.class).closeAll();

        assertTrue(new File(home, "data/persistence/client_session_store").isDirectory());

        injector = PersistenceTestInjector.create(home);
        store = injector.getInstance(ClientSessionPersistenceProvider.class).get();
        final ClientSession session = store.getClientSession("client-1");
        assertNotNull(session);
        assertEquals("node-A", session.getConnectedNode());
        assertEquals(3600, session.getSessionExpiryInterval());
        assertFalse(session.isCleanStart());
        assertEquals(1, store.getSize());

        store.deleteClientSession("client-1", bucket);
        assertNull(store.getClientSession("client-1"));
        injector.getInstance(PersistenceContext.class).closeAll();
    }

    @Test
    void paged_reads_return_every_session_once_and_then_end() {
        final Injector injector = PersistenceTestInjector.create(home);
        final ClientSessionPersistence store = injector.getInstance(ClientSessionPersistenceProvider.class).get();
        for (int i = 0; i < 10; i++) {
            // All ten sessions go into bucket 0, which is the bucket the paged read below scans.
            store.storeClientSession("c" + i, new ClientSession(true, "node", 10), i, 0);
        }
        // More than one page is needed for ten sessions, so the limit given to the ChangeQueue
        // splits them.
        final ChangeQueue queue = new ChangeQueue(30);
        int total = 0;
        int pages = 0;
        while (queue.getState() != ChangeQueue.CursorState.END) {
            final Map<String, MessageHolder<ClientSession>> page = store.getMatchingClientSessions(id -> true, 0, queue);
            total += page.size();
            pages++;
        }
        assertEquals(10, total);
        assertTrue(pages > 1);
        // Once the cursor has reached END, a further read returns an empty page.
        assertTrue(store.getMatchingClientSessions(id -> true, 0, queue).isEmpty());
        injector.getInstance(PersistenceContext.class).closeAll();
    }

    @Test
    void expiry_changes_only_existing_sessions() {
        final Injector injector = PersistenceTestInjector.create(home);
        final ClientSessionPersistence store = injector.getInstance(ClientSessionPersistenceProvider.class).get();
        final int bucket = ShardRouter.getBucketIndex("known", 4);
        store.createClientSession("known", "n", 5, true, bucket, 1L);
        store.setClientSessionExpiry("known", 99, bucket);
        // Setting an expiry for an unknown client creates no session. Its expiry reads as null, or
        // as 0 through getSessionExpiry, and only known is listed.
        store.setClientSessionExpiry("unknown", 99, ShardRouter.getBucketIndex("unknown", 4));

        assertEquals(99L, store.getClientSessionExpiry("known"));
        assertNull(store.getClientSessionExpiry("unknown"));
        assertEquals(0L, store.getSessionExpiry("unknown"));
        assertEquals(Set.of("known"), store.getClientIds());
        injector.getInstance(PersistenceContext.class).closeAll();
    }
}
