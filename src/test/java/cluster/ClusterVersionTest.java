/*
 * Checks the cluster store of one program that is started once before all tests and stopped after
 * them, so state a test writes into the store stays visible to later tests. One test compares
 * version strings whose build part follows a dot or comma; the other shows how recording a
 * last-seen time for a node changes the joined check.
 */
package cluster;

import app.runtime.Main;
import cluster4.ClusterStore;
import com.google.inject.Injector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The cluster version store of the started program.
 */
class ClusterVersionTest {

    @TempDir
    static Path home;

    private static Injector injector;

    @BeforeAll
    static void start() throws Exception {
        injector = ClusterNodeTest.startProgram(home);
    }

    @AfterAll
    static void stop() {
        Main.stop(injector);
    }

    @Test
    void versions_with_a_dot_separated_build_are_ordered_by_build() {
        final ClusterStore store = injector.getInstance(ClusterStore.class);
        // The build after the fourth separator decides the order: 2 sorts before 3, with either a
        // dot or a comma as separator.
        assertTrue(store.compareVersions("4.5.1.2", "4.5.1.3") < 0);
        assertTrue(store.compareVersions("4.5.1,2", "4.5.1,3") < 0);
        // A build of "pre-2" sorts before a plain "0".
        assertTrue(store.compareVersions("4.5.1.pre-2", "4.5.1.0") < 0);
    }

    @Test
    void a_start_time_set_later_changes_the_joined_answer() {
        final ClusterStore store = injector.getInstance(ClusterStore.class);
        // With only a version recorded for "old-node", the joined check for "0.0.1" answers true.
        store.setVersion("old-node", "0.0.0");
        assertTrue(store.isNodeJoined("0.0.1"));
        // a node with a start time no longer counts
        store.setLastSeen("old-node", System.currentTimeMillis());
        assertFalse(store.isNodeJoined("0.0.1"));
    }
}
