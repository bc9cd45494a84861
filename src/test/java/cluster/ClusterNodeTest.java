package cluster;

import app.cluster4.ClusterContext;
import bucket.BucketRegistry;
import cluster4.ClusterManager;
import cluster4.ClusterNodeState;
import cluster5.ClusterBucketsModule;
import cluster5.ClusterModule;
import cluster5.ClusterStateHandlersModule;
import cluster3.ClusterAllStatesRequest;
import app.guice.annotations.PoolExecutor;
import app.guice.annotations.WorkerExecutor;
import app.metrics2.MetricSet;
import storage.DataDirectory;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import cluster5.ClusterNode;
import cluster5.ClusterMessenger;
import com.codahale.metrics.MetricRegistry;
import com.esotericsoftware.kryo.Kryo;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingletonModule;
import config2.ConfigReader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.objenesis.strategy.StdInstantiatorStrategy;
import qualifiers.ClusterQualifier;
import responses.ResponseMessage;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Cluster nodes on loopback, built with the program's cluster modules as its start binds them.
 */
public class ClusterNodeTest {

    protected final List<Injector> nodes = new ArrayList<>();

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A Kryo that encodes any class; stands in for the program's catalogue in these tests.
     */
    static Kryo testKryo() {
        final Kryo kryo = new Kryo();
        kryo.setRegistrationRequired(false);
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        kryo.register(ResponseMessage.class, new codec.ResponseMessageSerializer());
        return kryo;
    }

    public Injector startNode(final String id, final int port, final String staticNodes) throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("cluster.node-id", id);
        settings.setProperty("cluster.transport.bind-address", "127.0.0.1");
        settings.setProperty("cluster.transport.bind-port", String.valueOf(port));
        settings.setProperty("cluster.discovery.static.nodes", staticNodes);
        settings.setProperty("cluster.jgroups.cluster.name", "test-" + staticNodes.hashCode());
        final ConfigReader reader = new ConfigReader(settings);
        final File home = Files.createTempDirectory("node-" + id).toFile();
        final Injector injector = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                final MetricRegistry metrics = new MetricRegistry();
                bind(ConfigReader.class).toInstance(reader);
                bind(MetricRegistry.class).toInstance(metrics);
                // as the program's core and executor modules bind them
                bind(MetricSet.class).toInstance(new MetricSet(metrics));
                bind(DataDirectory.class).toInstance(new DataDirectory(home));
                final ListeningExecutorService pool = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
                bind(ListeningExecutorService.class).annotatedWith(PoolExecutor.class).toInstance(pool);
                bind(ListeningExecutorService.class).annotatedWith(WorkerExecutor.class).toInstance(pool);
            }
        }, new LazySingletonModule(), new ClusterModule(), new ClusterBucketsModule(), new ClusterStateHandlersModule());
        injector.getInstance(ClusterContext.class).getSerializer().useKryo(ClusterNodeTest::testKryo);
        nodes.add(injector);
        injector.getInstance(ClusterNode.class).start();
        return injector;
    }

    @AfterEach
    public void stop() {
        for (final Injector node : nodes) {
            node.getInstance(ClusterNode.class).stop();
        }
    }

    public static void await(final java.util.function.BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @Test
    void second_node_joins_then_leaves() throws Exception {
        final int port1 = freePort();
        final int port2 = freePort();
        final String peers = "127.0.0.1:" + port1 + ",127.0.0.1:" + port2;
        final Injector first = startNode("n1", port1, peers);
        final Injector second = startNode("n2", port2, peers);

        assertEquals(ClusterNodeState.RUNNING, second.getInstance(ClusterNode.class).getState());
        assertEquals(Set.of("n1", "n2"), first.getInstance(ClusterMessenger.class).getMembers());
        assertEquals(Set.of("n1", "n2"), second.getInstance(ClusterMessenger.class).getMembers());
        final ClusterManager firstStates = first.getInstance(ClusterManager.class);
        await(() -> firstStates.getNodeState("n2") == ClusterNodeState.RUNNING);
        assertEquals(ClusterNodeState.RUNNING, firstStates.getNodeState("n2"));
        final BucketRegistry firstBuckets = first.getInstance(Key.get(BucketRegistry.class, ClusterQualifier.class));
        await(() -> firstBuckets.size() == 2);
        assertEquals(Set.of("n1", "n2"), firstBuckets.getNodes());

        // a request from the second node is answered by the coordinator's handler
        final Map<?, ?> states = second.getInstance(ClusterMessenger.class)
                .sendRequestAsync(ClusterAllStatesRequest.INSTANCE, "n1", Map.class)
                .submit(new callback.ResponseClassCallback<Map, ClusterAllStatesRequest>(Map.class))
                .get(10, TimeUnit.SECONDS);
        assertEquals(ClusterNodeState.RUNNING, states.get("n1"));
        assertEquals(ClusterNodeState.RUNNING, states.get("n2"));

        second.getInstance(ClusterNode.class).stop();
        await(() -> first.getInstance(ClusterMessenger.class).getMembers().size() == 1);
        assertEquals(Set.of("n1"), first.getInstance(ClusterMessenger.class).getMembers());
        await(() -> !firstBuckets.contains("n2"));
        assertEquals(Set.of("n1"), firstBuckets.getNodes());
    }

    @Test
    void single_node_forms_its_own_cluster_and_runs() throws Exception {
        final int port = freePort();
        final Injector node = startNode("n1", port, "127.0.0.1:" + port);

        assertEquals(ClusterNodeState.RUNNING, node.getInstance(ClusterNode.class).getState());
        final ClusterMessenger messenger = node.getInstance(ClusterMessenger.class);
        assertEquals(Set.of("n1"), messenger.getMembers());
        assertEquals("n1", messenger.getLocalNodeId());
        assertEquals("n1", node.getInstance(Key.get(BucketRegistry.class, ClusterQualifier.class)).getResponsibleNode("client-a"));
        assertNotNull(node.getInstance(ClusterManager.class).getNodeStates().get("n1"));
    }
}
