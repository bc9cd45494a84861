package handlers;

import app.clientsession.PersistenceService;
import app.runtime.Main;
import bucket.BucketRegistry;
import cluster.ClusterNodeTest;
import com.google.inject.Injector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import session.ClientSession;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Two started programs: the session of a client the other node owns is created and looked up
 * from the first node; both requests reach the owner's handlers, which answer from its store.
 */
class SessionOnOwnerTest {

    @Test
    void a_session_of_a_client_the_other_node_owns_is_created_and_read_there(@TempDir final Path home1,
                                                                            @TempDir final Path home2) throws Exception {
        final Injector[] nodes = ClusterNodeTest.startTwoPrograms(home1, home2);
        final Injector first = nodes[0];
        final Injector second = nodes[1];
        try {
            final BucketRegistry buckets = ClusterNodeTest.ring(first, 2);
            final String clientId = ClusterNodeTest.ownedBy(buckets, "n2", "client-");
            final PersistenceService sessions = first.getInstance(PersistenceService.class);
            sessions.createSession(clientId, false, 600, null, null).get(10, TimeUnit.SECONDS);
            // stored on the owner node (this node keeps its replica)
            assertNotNull(second.getInstance(PersistenceService.class).peekRetained(clientId, false));

            final ClientSession session = sessions.fetchRetained(clientId, false).get(10, TimeUnit.SECONDS);
            assertNotNull(session);
            assertEquals(600, session.getSessionExpiryInterval());
            assertEquals("n1", session.getConnectedNode());
        } finally {
            Main.stop(second);
            Main.stop(first);
        }
    }
}
