package persistence;

import app.clientsession.PersistenceService;
import app.runtime.Main;
import clientqueue.AsyncPersistence;
import cluster.ClusterNodeTest;
import com.google.common.primitives.ImmutableIntArray;
import com.google.inject.Injector;
import extension.DroppedMessageRegistry;
import message.Message2;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import publish.PublishMessage;
import publish.PublishMessageBuilder;
import qos.Qos;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client queues of the started program: a QoS 1 message is kept on disk with the packet id it
 * was handed out with, over a restart; QoS 0 messages wait in memory within the client's byte
 * budget, and one beyond it is dropped and reported.
 */
class ClientQueueTest {

    private static long publishId;

    /** A publish as it comes in on node n1: its unique id names the node and the publish. */
    private static PublishMessage publish(final String topic, final Qos qos) {
        return new PublishMessageBuilder.PacketBuilder().withTopic(topic).withQos(qos).withPayload(new byte[100])
                .withClusterId("n1").withPublishId(++publishId).build();
    }

    @Test
    void qos1_is_kept_on_disk_and_qos0_in_memory_within_its_budget(@TempDir final Path home) throws Exception {
        final int port = ClusterNodeTest.freePort();
        final String[] settings = {"qos0.memory-limit.per-client=150"};
        Injector node = ClusterNodeTest.startProgram(home, "n1", port, "127.0.0.1:" + port, settings);
        try {
            node.getInstance(PersistenceService.class).createSession("c1", false, 3600, null, null).get(10, TimeUnit.SECONDS);
            final List<String> drops = new CopyOnWriteArrayList<>();
            node.getInstance(DroppedMessageRegistry.class).addClientDropListener(
                    (id, message, reason, qos, shared) -> drops.add(id + " " + message.getTopic() + " " + reason));
            final AsyncPersistence queues = node.getInstance(AsyncPersistence.class);

            queues.sendPublish("c1", publish("q/1", Qos.AT_LEAST_ONCE), false, true, 3600).get(10, TimeUnit.SECONDS);
            final List<PublishMessage> sent = queues.fetchByIds("c1", false, ImmutableIntArray.of(7), Long.MAX_VALUE, null)
                    .get(10, TimeUnit.SECONDS);
            assertEquals(1, sent.size());
            assertEquals(7, sent.get(0).getPacketIdentifier());

            // the first QoS 0 message fits the budget of 150 bytes, the second is beyond it
            queues.sendPublish("c0", publish("q/0a", Qos.AT_MOST_ONCE), false, false, 3600).get(10, TimeUnit.SECONDS);
            queues.sendPublish("c0", publish("q/0b", Qos.AT_MOST_ONCE), false, false, 3600).get(10, TimeUnit.SECONDS);
            assertEquals(List.of("c0 q/0b QOS_0_MEMORY_EXCEEDED"), drops);
            final List<PublishMessage> qos0 = queues.fetchByIds("c0", false, ImmutableIntArray.of(1, 2), Long.MAX_VALUE, null)
                    .get(10, TimeUnit.SECONDS);
            assertEquals(1, qos0.size());
            assertEquals("q/0a", qos0.get(0).getTopic());
            queues.sendPublish("c0", publish("q/0c", Qos.AT_MOST_ONCE), false, false, 3600).get(10, TimeUnit.SECONDS);
            assertEquals(1, drops.size()); // handed out, q/0a no longer counts against the budget
        } finally {
            Main.stop(node);
        }
        node = ClusterNodeTest.startProgram(home, "n1", port, "127.0.0.1:" + port, settings);
        try {
            final AsyncPersistence queues = node.getInstance(AsyncPersistence.class);
            // the QoS 1 message is read back from disk, still in flight under its packet id
            final List<Message2> inflight = queues.fetchRange("c1", Long.MAX_VALUE, 10).get(10, TimeUnit.SECONDS);
            assertEquals(1, inflight.size());
            assertEquals("q/1", ((PublishMessage) inflight.get(0)).getTopic());
            assertEquals(7, inflight.get(0).getPacketIdentifier());
            // the QoS 0 message was held in memory only
            assertTrue(queues.fetchByIds("c0", false, ImmutableIntArray.of(1), Long.MAX_VALUE, null).get(10, TimeUnit.SECONDS).isEmpty());
        } finally {
            Main.stop(node);
        }
    }
}
