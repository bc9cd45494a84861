/*
 * Starts two full programs as a cluster on loopback and checks cluster jobs across them. The first
 * test checks that the second node learns the first node's RUNNING state, and that its buckets
 * return to the first node when it stops. The second test registers extensions and message
 * callbacks on each side and sends extension messages to the other node: one is answered and one
 * fails fast because its callback throws. The third test sends a request and reads the transport
 * gauges from the program's metric registry. Every test stops both programs in a finally block.
 */
package cluster;

import bucket.BucketRegistry;
import callback.ResponseClassCallback;
import classloader.ExtensionClassLoader;
import cluster4.ClusterManager;
import cluster4.ClusterNodeState;
import cluster5.ClusterMessenger;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import message.RetainedMessage;
import telmelin.TelmeLinGetRequest;
import com.google.inject.Key;
import qualifiers.ClusterQualifier;
import com.google.inject.Injector;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.BroadcastMode;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageResponse;
import com.hivemq.extension.sdk.api.services.exception.NoCallbackRegisteredException;
import app.runtime.Main;
import discovery.DalsaRelBackend;
import extensions.Extension;
import extensions.ExtensionManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static cluster.ClusterNodeTest.freePort;
import static cluster.ClusterNodeTest.startProgram;
import static cluster.ClusterNodeTest.startTwoPrograms;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Cluster jobs beyond join/leave and requests, on two programs started by Main.start.
 */
class ClusterJobsTest {

    @Test
    void the_joining_node_gets_the_node_states_and_buckets_move_back_when_it_leaves(@TempDir final Path home1,
                                                                                  @TempDir final Path home2) throws Exception {
        final Injector[] nodes = startTwoPrograms(home1, home2);
        final Injector first = nodes[0];
        final Injector second = nodes[1];
        try {
            // The manager of the joining node must learn the state of the node that was already
            // running.
            final ClusterManager joinedStates = second.getInstance(ClusterManager.class);
            ClusterNodeTest.await(() -> joinedStates.getNodeState("n1") == ClusterNodeState.RUNNING);
            assertEquals(ClusterNodeState.RUNNING, joinedStates.getNodeState("n1"));
            // Waits until the ring holds both nodes, then picks a topic that n2 owns, so its move
            // can be seen.
            final BucketRegistry buckets = ClusterNodeTest.ring(first, 2);
            final String topic = ClusterNodeTest.ownedBy(buckets, "n2", "home/");

            // Stopping n2 leaves n1 alone on the ring, and n1 takes over n2's topics.
            Main.stop(second);
            ClusterNodeTest.await(() -> buckets.size() == 1);
            assertEquals("n1", buckets.getResponsibleNode(topic));
        } finally {
            // The finally block stops both programs whatever happened in the test.
            Main.stop(second);
            Main.stop(first);
        }
    }

    @Test
    void an_extension_message_to_other_nodes_reaches_the_receiver_on_node2_or_fails_at_once_when_it_throws(
            @TempDir final Path home1, @TempDir final Path home2) throws Exception {
        final Injector[] nodes = startTwoPrograms(home1, home2);
        final Injector first = nodes[0];
        final Injector second = nodes[1];
        try {
            // Each program must know an extension before a callback can be registered or a message
            // sent with its class loader.
            final ExtensionClassLoader loader1 = extension(first, "sender");
            final ExtensionClassLoader loader2 = extension(second, "receiver");
            final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
            // Records the payload and answers, so the sender's future completes.
            second.getInstance(DalsaRelBackend.class).registerCallback("greetings", message -> {
                received.add(new String(message.receive(), StandardCharsets.UTF_8));
                message.respond("ok".getBytes(StandardCharsets.UTF_8));
            }, loader2);
            // A callback that throws, to see how the failure reaches the sender.
            second.getInstance(DalsaRelBackend.class).registerCallback("failing", message -> {
                throw new IllegalStateException("receiver failed");
            }, loader2);
            final BucketRegistry ring = first.getInstance(Key.get(BucketRegistry.class, ClusterQualifier.class));
            // Sending before both nodes are on the ring could find no other node to reach.
            ClusterNodeTest.await(() -> ring.getNodeIds().size() == 2);

            // OTHERS with two nodes leaves exactly one target, so one future is expected.
            final List<CompletableFuture<ExtensionMessageResponse>> answers = first.getInstance(DalsaRelBackend.class)
                    .sendMessage("greetings", "hello".getBytes(StandardCharsets.UTF_8),
                            new BroadcastMap(Map.of(), BroadcastMode.OTHERS), loader1);
            assertEquals(1, answers.size());
            answers.get(0).get(10, TimeUnit.SECONDS);
            assertEquals("hello", received.poll(10, TimeUnit.SECONDS));

            final List<CompletableFuture<ExtensionMessageResponse>> failed = first.getInstance(DalsaRelBackend.class)
                    .sendMessage("failing", "hello".getBytes(StandardCharsets.UTF_8),
                            new BroadcastMap(Map.of(), BroadcastMode.OTHERS), loader1);
            assertEquals(1, failed.size());
            final ExecutionException failure = assertThrows(ExecutionException.class,
                    () -> failed.get(0).get(10, TimeUnit.SECONDS));
            // A throwing receiver is reported to the sender as NoCallbackRegisteredException, and
            // the future fails within the timeout instead of hanging.
            assertTrue(failure.getCause() instanceof NoCallbackRegisteredException);
        } finally {
            Main.stop(second);
            Main.stop(first);
        }
    }

    @Test
    void the_transport_metrics_show_live_values_in_the_programs_registry(@TempDir final Path home1,
                                                                        @TempDir final Path home2) throws Exception {
        final Injector[] nodes = startTwoPrograms(home1, home2);
        final Injector first = nodes[0];
        final Injector second = nodes[1];
        try {
            // Only the cluster transport gauges are taken, by their name prefix.
            final Map<String, Gauge> gauges = first.getInstance(MetricRegistry.class)
                    .getGauges((name, metric) -> name.startsWith("com.hivemq.cluster.internal."));
            final Gauge<?> sent = gauges.get("com.hivemq.cluster.internal.unicast3.num_messages_sent");
            // Read before the request, so the growth can be seen.
            final long before = ((Number) sent.getValue()).longValue();
            // Any request to n2 sends at least one unicast message, which is what raises the
            // counter.
            first.getInstance(ClusterMessenger.class)
                    .sendRequestAsync(new TelmeLinGetRequest("home/0"), "n2", RetainedMessage.class)
                    .submit(new ResponseClassCallback<RetainedMessage, TelmeLinGetRequest>(RetainedMessage.class))
                    .get(10, TimeUnit.SECONDS);

            assertTrue(((Number) sent.getValue()).longValue() > before);
            // The request needs an open TCP connection to n2.
            assertTrue((Integer) gauges.get("com.hivemq.cluster.internal.tcp.open_connections").getValue() > 0);
            assertTrue(gauges.get("com.hivemq.cluster.internal.transport.num_bytes_sent").getValue() != null);
            // Reading every gauge makes sure none of them throws.
            gauges.values().forEach(Gauge::getValue);
        } finally {
            Main.stop(second);
            Main.stop(first);
        }
    }

    /** Makes an extension known to the program, as the extension loader would; returns its class loader. */
    private static ExtensionClassLoader extension(final Injector program, final String id) {
        // An empty class path whose parent is the test's loader, so the callbacks' classes resolve
        // through the parent.
        final ExtensionClassLoader loader = new ExtensionClassLoader(new URL[0], ClusterJobsTest.class.getClassLoader());
        // Priority 0 and an id are all the extension needs for messaging.
        program.getInstance(ExtensionManager.class).addExtension(new Extension() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public int getPriority() {
                return 0;
            }

            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }
        });
        return loader;
    }
}
