/*
 * Tests the latency probe and extension discovery in programs started through the ClusterNodeTest
 * helpers. The first test starts two nodes, waits until the first node's metric registry holds a
 * latency gauge for its peer, then sends a ping straight through the messenger to show the peer
 * answers it. The second starts one node with extension discovery, registers a callback, checks
 * what the callback receives and what the service then reports, and waits for its destroy call
 * after the node stops. Each test stops every program it started in a finally block.
 */
package cluster;

import app.runtime.Main;
import callback.ResponseClassCallback;
import cluster5.ClusterMessenger;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Injector;
import com.hivemq.extension.sdk.api.services.cluster.ClusterDiscoveryCallback;
import com.hivemq.extension.sdk.api.services.cluster.ClusterService;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterDiscoveryInput;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterDiscoveryOutput;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterNodeAddress;
import discovery.DefaultClusterService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import parameters.DiscoveryContext;
import parameters.DiscoveryResult;
import ping.PingRequest;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static cluster.ClusterNodeTest.await;
import static cluster.ClusterNodeTest.freePort;
import static cluster.ClusterNodeTest.startProgram;
import static cluster.ClusterNodeTest.startTwoPrograms;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The latency probe and the extension discovery service, in programs started by Main.start.
 */
class ClusterProbeAndDiscoveryTest {

    @Test
    void the_started_program_pings_the_other_node_and_shows_its_latency(@TempDir final Path home1,
                                                                        @TempDir final Path home2) throws Exception {
        // The extra setting sets the ping schedule to 100, so the probe runs often enough for the
        // gauge to appear within the wait below.
        final Injector[] nodes = startTwoPrograms(home1, home2, "cluster.ping.schedule=100");
        final Injector first = nodes[0];
        final Injector second = nodes[1];
        try {
            final MetricRegistry metrics = first.getInstance(MetricRegistry.class);
            // The wait polls until exactly one gauge name ends with the n2 request suffix; the
            // assertion after it reports the count if waiting ends without it.
            await(() -> metrics.getGauges((name, metric) -> name.endsWith(".latency.n2.request")).size() == 1);
            assertEquals(1, metrics.getGauges((name, metric) -> name.endsWith(".latency.n2.request")).size());
            // No gauge carries the n1 suffix, so the first node keeps a latency entry for its peer
            // but not for itself.
            assertEquals(0, metrics.getGauges((name, metric) -> name.endsWith(".latency.n1.request")).size());
            // the ping the probe sends is answered by the other node
            final ClusterMessenger messenger = first.getInstance(ClusterMessenger.class);
            // The direct executor runs the callback on the completing thread; a Void response
            // resolves to null, and the ten second bound makes an unanswered ping fail the test
            // instead of hanging it.
            assertNull(messenger.sendRequestToAddress(PingRequest.INSTANCE, messenger.lookupAddress("n2"), Void.class,
                    MoreExecutors.directExecutor()).submit(new ResponseClassCallback<Void, PingRequest>(Void.class))
                    .get(10, TimeUnit.SECONDS));
        } finally {
            // Nodes are stopped in reverse order of starting.
            Main.stop(second);
            Main.stop(first);
        }
    }

    @Test
    void an_extension_discovery_callback_gets_the_own_address_and_its_nodes_are_discovered(@TempDir final Path home)
            throws Exception {
        final int port = freePort();
        // The node's own address is its only peer entry, and discovery is handed to extensions.
        final Injector program = startProgram(home, "n1", port, "127.0.0.1:" + port, "cluster.discovery.type=EXTENSION");
        // Nothing listens on this second free port; the address is only the value the callback
        // hands back as a discovered node.
        final ClusterNodeAddress other = new ClusterNodeAddress("127.0.0.1", freePort());
        // A thread-safe list, because destroy is awaited after the node stops and may be recorded
        // from another thread than the test's.
        final List<String> calls = new CopyOnWriteArrayList<>();
        try {
            final DefaultClusterService service = (DefaultClusterService) program.getInstance(ClusterService.class);
            service.addDiscoveryCallback(new ClusterDiscoveryCallback() {
                @Override
                public void init(final ClusterDiscoveryInput input, final ClusterDiscoveryOutput output) {
                    calls.add("init " + ((DiscoveryContext) input).getOwnAddress());
                    ((DiscoveryResult) output).provideCurrentNodes(List.of(other));
                }

                @Override
                public void reload(final ClusterDiscoveryInput input, final ClusterDiscoveryOutput output) {
                }

                @Override
                public void destroy(final ClusterDiscoveryInput input) {
                    calls.add("destroy");
                }
            });
            // Checked without waiting: the test expects init to have run and its nodes to be
            // recorded by the time addDiscoveryCallback returns.
            assertEquals(List.of(other), service.getDiscoveredNodes());
            assertEquals(List.of("init 127.0.0.1:" + port), calls);
        } finally {
            Main.stop(program);
        }
        // Stopping the program is expected to call destroy on the registered callback, possibly
        // after Main.stop returns, hence the wait.
        await(() -> calls.contains("destroy"));
        assertTrue(calls.contains("destroy"));
    }
}
