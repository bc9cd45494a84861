/*
 * Runs n1 in the test's JVM and n2 as a separate process, each with both addresses as peers. A
 * client id that n1 owns is subscribed to jobs/# and gets three publishes on n1. The test then
 * writes a topic line to n2's standard input, waits for a "published" file in n2's home, and waits
 * for n1 to report a queue size of six for the client, three of them from n1's loop.
 */
package messaging;

import app.client.Subscription;
import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;
import app.runtime.Main;
import com.google.inject.Injector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import publish.PublishMessageBuilder;
import publish2.PublishService2;
import qos.Qos;

import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static cluster.ClusterNodeTest.await;
import static cluster.ClusterNodeTest.awaitQueueSize;
import static cluster.ClusterNodeTest.freePort;
import static cluster.ClusterNodeTest.ownedBy;
import static cluster.ClusterNodeTest.ring;
import static cluster.ClusterNodeTest.startProgram;
import static cluster.ClusterNodeTest.startProgramProcess;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Publishes made on two nodes, each in a process of its own, for a client whose queue n1 owns: the two processes hand
 * out publish ids that don't meet, so n1's duplicate cache answers none of n2's, and each is queued once.
 */
class PublishesOfTwoProcessesTest {

    @Test
    void the_publishes_of_both_nodes_are_queued_at_the_owner(@TempDir final Path home1, @TempDir final Path home2) throws Exception {
        final int port1 = freePort();
        final int port2 = freePort();
        final String peers = "127.0.0.1:" + port1 + ",127.0.0.1:" + port2;
        final Injector first = startProgram(home1, "n1", port1, peers);
        final Process second = startProgramProcess(home2, "n2", port2, peers);
        try (Writer commands = new OutputStreamWriter(second.getOutputStream(), StandardCharsets.UTF_8)) {
            // ownedBy picks a client id starting with "client-" that it assigns to n1 on the
            // two-node ring built by ring(first, 2).
            final String clientId = ownedBy(ring(first, 2), "n1", "client-");
            first.getInstance(PersistenceService.class).createSession(clientId, false, 3600, null, null).get(10, TimeUnit.SECONDS);
            first.getInstance(SubscriptionStore2.class).addSubscription(clientId, new Subscription("jobs/#", Qos.AT_LEAST_ONCE)).get(10, TimeUnit.SECONDS);
            for (int i = 1; i <= 3; i++) {
                // Each publish carries cluster id n1 and a payload of its own loop number.
                first.getInstance(PublishService2.class).publish(new PublishMessageBuilder.PacketBuilder().withTopic("jobs/n1").withQos(Qos.AT_LEAST_ONCE)
                        .withClusterId("n1").withPayload(new byte[]{(byte) i}).build(), "publisher").get(10, TimeUnit.SECONDS);
            }
            // The line ends with a newline, and flush pushes it out of the writer's buffer into
            // the child's input; without the flush the child might never receive it.
            commands.write("jobs/n2\n");
            commands.flush();
            // The file in n2's home is the sign that n2 has finished its publishing.
            await(() -> Files.exists(home2.resolve("published")));

            // The reported body is passed as the failure message, so a wrong size shows the full
            // report.
            final String body = awaitQueueSize(first, clientId, 6);
            assertTrue(body.contains("\"messageQueueSize\":6"), body);
        } finally {
            // The writer is the try's resource, so the child's input is already closed when this
            // runs. The child gets 30 seconds to exit before it is killed.
            if (!second.waitFor(30, TimeUnit.SECONDS)) {
                second.destroyForcibly();
            }
            Main.stop(first);
        }
    }
}
