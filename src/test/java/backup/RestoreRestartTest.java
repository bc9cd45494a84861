/*
 * Checks that a queued message built without a cluster id survives a restart. Node n1 starts as
 * its own seed, creates session c1 and queues a message with publish id 7 but no cluster id. The
 * node is stopped and started again on the same home, name and port, and the message must still be
 * fetchable with its topic.
 */
package backup;

import app.clientsession.PersistenceService;
import app.runtime.Main;
import clientqueue.AsyncPersistence;
import cluster.ClusterNodeTest;
import com.google.common.primitives.ImmutableIntArray;
import com.google.inject.Injector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import publish.PublishMessage;
import publish.PublishMessageBuilder;
import qos.Qos;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A queued message built without a cluster id, as a restore imports it, still has a unique id: the
 * program starts again on the same home folder and the message is still queued.
 */
class RestoreRestartTest {

    @Test
    void a_node_starts_again_with_a_queued_message_that_has_no_cluster_id(@TempDir final Path home) throws Exception {
        final int port = ClusterNodeTest.freePort();
        // Not final, because the same variable holds the second start below.
        Injector node = ClusterNodeTest.startProgram(home, "n1", port, "127.0.0.1:" + port);
        try {
            node.getInstance(PersistenceService.class).createSession("c1", false, 3600, null, null).get(10, TimeUnit.SECONDS);
            // withClusterId is not called, so the message has no cluster id; withPublishId(7)
            // still sets its publish id.
            final PublishMessage imported = new PublishMessageBuilder.PacketBuilder().withTopic("plant/1/temp")
                    .withQos(Qos.AT_LEAST_ONCE).withPayload(new byte[]{1}).withPublishId(7).build();
            node.getInstance(AsyncPersistence.class).sendPublish("c1", imported, false, true, 3600).get(10, TimeUnit.SECONDS);
        } finally {
            Main.stop(node);
        }
        // Same home folder, node name and port as the first start, so the program reopens the data
        // the first start wrote.
        node = ClusterNodeTest.startProgram(home, "n1", port, "127.0.0.1:" + port);
        try {
            final List<PublishMessage> queued = node.getInstance(AsyncPersistence.class)
                    .fetchByIds("c1", false, ImmutableIntArray.of(1), Long.MAX_VALUE, null).get(10, TimeUnit.SECONDS);
            assertEquals(1, queued.size());
            assertEquals("plant/1/temp", queued.get(0).getTopic());
        } finally {
            Main.stop(node);
        }
    }
}
