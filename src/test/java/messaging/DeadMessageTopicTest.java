/*
 * Starts a single node with the dead-messages topic turned on and creates a session, "watcher",
 * subscribed to "$dead/#". A QoS 1 publish to a topic that nobody subscribes to is then sent
 * through PublishInterceptor. The test checks that the publish reports NO_MATCHING_SUBSCRIBERS and
 * then polls the watcher's queue until the republished copy appears. It checks that the copy has
 * the "$dead/" prefix and the original payload.
 */
package messaging;

import app.client.Subscription;
import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;
import app.mqtt.response.DeliveryStatus;
import app.runtime.Main;
import clientqueue.AsyncPersistence;
import cluster.ClusterNodeTest;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.Futures;
import com.google.inject.Injector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import publish.PublishMessage;
import publish.PublishMessageBuilder;
import publish2.PublishInterceptor;
import qos.Qos;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * With the dead-messages topic on, a publish that no subscriber takes is republished under
 * "$dead/" and reaches the queue of a subscriber of that topic.
 */
class DeadMessageTopicTest {

    @Test
    void a_publish_without_subscribers_is_republished_under_the_dead_topic(@TempDir final Path home) throws Exception {
        // The same free port is passed as the node's port and inside its address argument, with
        // the extra setting that turns the dead-messages topic on.
        final int port = ClusterNodeTest.freePort();
        final Injector node = ClusterNodeTest.startProgram(home, "n1", port, "127.0.0.1:" + port,
                "mqtt-addons.dead-messages-topic.enabled=true");
        try {
            // The session must exist before its subscription is added, so each step waits up to
            // ten seconds for its future.
            node.getInstance(PersistenceService.class).createSession("watcher", false, 3600, null, null).get(10, TimeUnit.SECONDS);
            node.getInstance(SubscriptionStore2.class).addSubscription("watcher", new Subscription("$dead/#", Qos.AT_LEAST_ONCE))
                    .get(10, TimeUnit.SECONDS);

            final PublishMessage publish = new PublishMessageBuilder.PacketBuilder()
                    .withTopic("nobody/listens")
                    .withQos(Qos.AT_LEAST_ONCE)
                    .withPayload("lost".getBytes(StandardCharsets.UTF_8))
                    .build();
            // The original publish still reports that no subscriber matched; the republish under
            // "$dead/" happens apart from this result.
            assertEquals(DeliveryStatus.NO_MATCHING_SUBSCRIBERS,
                    node.getInstance(PublishInterceptor.class).publish(publish, "publisher").get(10, TimeUnit.SECONDS).getResult());

            final AsyncPersistence queues = node.getInstance(AsyncPersistence.class);
            final List<PublishMessage> queued = new ArrayList<>();
            // The copy may reach the queue after publish returns, so the fetch is repeated through
            // ClusterNodeTest.await; addAll reports true only once the fetch has returned a
            // message.
            ClusterNodeTest.await(() -> queued.addAll(Futures.getUnchecked(
                    queues.fetchByIds("watcher", false, ImmutableIntArray.of(1), Long.MAX_VALUE, null))));
            assertEquals(1, queued.size());
            // The dead topic is the original topic with "$dead/" put in front of it.
            assertEquals("$dead/nobody/listens", queued.get(0).getTopic());
            assertArrayEquals("lost".getBytes(StandardCharsets.UTF_8), queued.get(0).getPayload());
        } finally {
            Main.stop(node);
        }
    }
}
