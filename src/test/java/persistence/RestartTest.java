/*
 * Starts node n1 on a home folder, creates two sessions, one with a plain subscription and one in
 * a shared group, and stops the node. It then starts n1 again on the same folder and a new port
 * and publishes once. Both stored subscriptions must receive the message, and the plain client's
 * queue must hold it, which shows sessions and subscriptions are read back from the folder.
 */
package persistence;

import app.client.Subscription;
import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;
import app.mqtt.response.DeliveryStatus;
import app.runtime.Main;
import clientqueue.AsyncPersistence;
import com.google.common.primitives.ImmutableIntArray;
import com.google.inject.Injector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import publish.PublishMessage;
import publish.PublishMessageBuilder;
import publish2.PublishService2;
import qos.Qos;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static cluster.ClusterNodeTest.freePort;
import static cluster.ClusterNodeTest.startProgram;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A node started again on its home folder routes publishes to the stored subscriptions of its sessions.
 */
class RestartTest {

    @Test
    void after_a_restart_a_publish_reaches_the_stored_subscriptions(@TempDir final Path home) throws Exception {
        int port = freePort();
        // The node is named n1 and lists its own address as the cluster address.
        Injector node = startProgram(home, "n1", port, "127.0.0.1:" + port);
        try {
            // two persistent clients, subscribed plainly and in a shared group, now offline
            for (final String[] client : new String[][]{{"plain", "plant/1/temp"}, {"shared", "$share/group-1/plant/1/temp"}}) {
                node.getInstance(PersistenceService.class).createSession(client[0], false, 3600, null, null).get(10, TimeUnit.SECONDS);
                node.getInstance(SubscriptionStore2.class).addSubscription(client[0], new Subscription(client[1], Qos.AT_LEAST_ONCE))
                        .get(10, TimeUnit.SECONDS);
            }
        } finally {
            Main.stop(node);
        }
        // Only the port changes, and the node name and home stay the same, so the stored state
        // must come from the folder.
        port = freePort();
        node = startProgram(home, "n1", port, "127.0.0.1:" + port);
        try {
            final PublishService2.PublishResult result = node.getInstance(PublishService2.class).publish(new PublishMessageBuilder.PacketBuilder()
                    .withTopic("plant/1/temp").withQos(Qos.AT_LEAST_ONCE).withPayload("21.5".getBytes(StandardCharsets.UTF_8)).build(), null)
                    .get(10, TimeUnit.SECONDS);
            assertEquals(DeliveryStatus.DELIVERED, result.getResult());
            // A count of 2 means the plain subscription and the shared group each received the
            // message.
            assertEquals(2, result.getCount());
            // The first message queued for plain is read by id 1 and carries the published
            // payload.
            final List<PublishMessage> queued = node.getInstance(AsyncPersistence.class)
                    .fetchByIds("plain", false, ImmutableIntArray.of(1), Long.MAX_VALUE, null).get(10, TimeUnit.SECONDS);
            assertEquals(1, queued.size());
            assertArrayEquals("21.5".getBytes(StandardCharsets.UTF_8), queued.get(0).getPayload());
        } finally {
            Main.stop(node);
        }
    }
}
