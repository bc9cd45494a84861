/*
 * Starts one program with the expired-messages topic enabled. The offline client "sleeper"
 * subscribes to sensors/# and "watcher" subscribes to $expired/#. Two QoS 1 messages are published
 * with a one-second expiry and explicit publish ids 1 and 2. After the expiry, reading sleeper's
 * queue republishes both, and watcher's queue must hold a copy of each under its own topic.
 */
package messaging;

import app.client.Subscription;
import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;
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

import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The publishes the program builds itself get publish ids of their own: two messages that expire in
 * one client's queue give two "$expired/" copies, and neither is dropped as a duplicate of the other.
 */
class PublishIdTest {

    @Test
    void both_expired_copies_reach_the_subscriber(@TempDir final Path home) throws Exception {
        final Injector node = ClusterNodeTest.startProgram(home, "mqtt-addons.expired-messages-topic.enabled=true");
        try {
            // Each pair is a client id and its filter. The session is created first, with a 3600
            // expiry and false as the clean flag, and the subscription is then added to it.
            for (final String[] client : new String[][]{{"sleeper", "sensors/#"}, {"watcher", "$expired/#"}}) {
                node.getInstance(PersistenceService.class).createSession(client[0], false, 3600, null, null).get(10, TimeUnit.SECONDS);
                node.getInstance(SubscriptionStore2.class).addSubscription(client[0], new Subscription(client[1], Qos.AT_LEAST_ONCE))
                        .get(10, TimeUnit.SECONDS);
            }
            for (int i = 1; i <= 2; i++) {
                // Giving cluster id n1 and publish ids 1 and 2 keeps the two originals distinct;
                // the expiry interval of 1 lets them lapse during the sleep.
                final PublishMessage publish = new PublishMessageBuilder.PacketBuilder().withTopic("sensors/t" + i)
                        .withQos(Qos.AT_LEAST_ONCE).withMessageExpiryInterval(1).withPayload(new byte[]{1})
                        .withClusterId("n1").withPublishId(i).build();
                node.getInstance(PublishInterceptor.class).publish(publish, "publisher").get(10, TimeUnit.SECONDS);
            }
            // 2100 ms is past the one-second expiry of both messages, with a margin.
            Thread.sleep(2100);

            // the offline client comes back: both its messages have expired and are republished
            final AsyncPersistence queues = node.getInstance(AsyncPersistence.class);
            // The fetched list is ignored; the call is made for what reading sleeper's packet ids
            // 1 and 2 does to the expired entries.
            queues.fetchByIds("sleeper", false, ImmutableIntArray.of(1, 2), Long.MAX_VALUE, null).get(10, TimeUnit.SECONDS);
            final Set<String> topics = new TreeSet<>();
            // The set keeps its topics across polls, so copies found on different attempts still
            // add up. The wait ends once two distinct topics are present.
            ClusterNodeTest.await(() -> {
                Futures.getUnchecked(queues.fetchByIds("watcher", false, ImmutableIntArray.of(1, 2), Long.MAX_VALUE, null))
                        .forEach(expired -> topics.add(expired.getTopic()));
                return topics.size() == 2;
            });
            assertEquals(Set.of("$expired/sensors/t1", "$expired/sensors/t2"), topics);
        } finally {
            Main.stop(node);
        }
    }
}
