/*
 * Test helpers and tests for cluster nodes on loopback. startNode builds a bare node from the
 * cluster modules with a permissive Kryo, and stop stops the nodes it started. The startProgram
 * overloads write a settings file and run Main.start in a temporary home. startTwoPrograms forms a
 * two-node cluster from them, and startProgramProcess runs one node in a child JVM that is driven
 * through its input by main. await, ring, ownedBy and awaitQueueSize poll until the cluster
 * reaches a state. The tests check joining and leaving, a request answered by the bucket owner,
 * and a node that rejoins after a restart.
 */
package cluster;

import app.cluster4.ClusterContext;
import bucket.BucketRegistry;
import cluster4.ClusterManager;
import cluster4.ClusterNodeState;
import cluster5.ClusterBucketsModule;
import cluster5.ClusterModule;
import cluster5.ClusterStateHandlersModule;
import app.guice.annotations.PoolExecutor;
import app.guice.annotations.WorkerExecutor;
import app.metrics2.MetricSet;
import storage.DataDirectory;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import java.io.File;
import java.nio.file.Files;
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
import org.junit.jupiter.api.io.TempDir;
import org.objenesis.strategy.StdInstantiatorStrategy;
import qualifiers.ClusterQualifier;
import responses.ResponseMessage;

import app.mqtt.base.UserProperties2;
import app.clientsession.PersistenceService;
import app.runtime.Main;
import message.RetainedMessage;
import qos.Qos;
import retained2.TelmeLin;
import retained3.RetainedStore;
import rest.api.RestApiServer;
import telmelin.TelmeLinGetRequest;

import publish.PublishMessageBuilder;
import publish2.PublishService2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Cluster nodes on loopback, started by the program's start (Main.start). startNode builds a node
 * from the cluster modules alone with a Kryo that encodes any class, for tests that send request
 * types of their own.
 */
public class ClusterNodeTest {

    /**
     * Only nodes from startNode are kept here and stopped after each test; programs from
     * startProgram are stopped by the tests themselves.
     */
    protected final List<Injector> nodes = new ArrayList<>();

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed before the port is
     * used, so the port was free only at the moment of the check.
     */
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
        // Without required registration, Kryo writes unregistered classes by name, so tests can
        // send request types that no catalogue lists.
        kryo.setRegistrationRequired(false);
        // Tries a no-argument constructor first and falls back to Objenesis, so classes without
        // one can be decoded too.
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        // ResponseMessage still gets its own serializer, as the program encodes it.
        kryo.register(ResponseMessage.class, new codec.ResponseMessageSerializer());
        return kryo;
    }

    public Injector startNode(final String id, final int port, final String staticNodes) throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("cluster.node-id", id);
        settings.setProperty("cluster.transport.bind-address", "127.0.0.1");
        settings.setProperty("cluster.transport.bind-port", String.valueOf(port));
        settings.setProperty("cluster.discovery.static.nodes", staticNodes);
        // Nodes with the same static list share a cluster name and find each other; tests with
        // other lists form separate clusters.
        settings.setProperty("cluster.jgroups.cluster.name", "test-" + staticNodes.hashCode());
        final ConfigReader reader = new ConfigReader(settings);
        // Each node gets its own data folder, so nodes in one test do not share storage.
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
                // One cached pool serves both executor bindings.
                final ListeningExecutorService pool = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
                bind(ListeningExecutorService.class).annotatedWith(PoolExecutor.class).toInstance(pool);
                bind(ListeningExecutorService.class).annotatedWith(WorkerExecutor.class).toInstance(pool);
            }
        }, new LazySingletonModule(), new ClusterModule(), new ClusterBucketsModule(), new ClusterStateHandlersModule());
        // The Kryo is swapped in before the node starts, so no message is encoded with the
        // program's catalogue.
        injector.getInstance(ClusterContext.class).getSerializer().useKryo(ClusterNodeTest::testKryo);
        // Recorded before start, so stop also reaches a node whose start failed partway.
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

    /**
     * Polls every 50 ms for at most 20 seconds and returns without failing when the time runs out,
     * so callers assert the condition afterwards.
     */
    public static void await(final java.util.function.BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /**
     * Starts the program (Main.start) in its own home folder as one node of the static list; more
     * settings lines may follow.
     */
    public static Injector startProgram(final Path home, final String id, final int port, final String staticNodes,
                                        final String... settings) throws Exception {
        // The settings file is built the same way as in startNode, so both kinds of node choose
        // their cluster name by the same rule.
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("conf/settings.properties"), "cluster.node-id=" + id + "\n"
                + "cluster.transport.bind-address=127.0.0.1\ncluster.transport.bind-port=" + port + "\n"
                + "cluster.discovery.static.nodes=" + staticNodes + "\n"
                + "cluster.jgroups.cluster.name=test-" + staticNodes.hashCode() + "\n"
                + "control-center.default.port=0\nrest-api.default.port=0\n" + String.join("\n", settings) + "\n");
        return Main.start(new DataDirectory(home.toFile()));
    }

    /** Starts the program as a cluster of its own (a free port, itself the static list); more settings lines may follow. */
    public static Injector startProgram(final Path home, final String... settings) throws Exception {
        final int port = freePort();
        // The node id is "n" followed by the port, e.g. "n51234", and the node's own address is
        // the whole static list.
        return startProgram(home, "n" + port, port, "127.0.0.1:" + port, settings);
    }

    /** Starts two programs, n1 and n2, as one cluster (free ports, both in the static list); more settings lines may follow. */
    public static Injector[] startTwoPrograms(final Path home1, final Path home2, final String... settings) throws Exception {
        // Both ports are picked before either program starts, since each must appear in the shared
        // static list.
        final int port1 = freePort();
        final int port2 = freePort();
        final String peers = "127.0.0.1:" + port1 + ",127.0.0.1:" + port2;
        // n1 starts first; n2 joins it through the same list.
        final Injector first = startProgram(home1, "n1", port1, peers, settings);
        return new Injector[]{first, startProgram(home2, "n2", port2, peers, settings)};
    }

    /**
     * Starts the program (Main.start, by {@link #main}) in a process of its own as one node of the static list. Each
     * line written to the process names a topic: it publishes three messages on it, then writes the file "published"
     * into its home folder. It stops when its input closes.
     */
    public static Process startProgramProcess(final Path home, final String id, final int port, final String staticNodes) throws Exception {
        // Runs the same Java and class path with this class as the main class; stdout and stderr
        // go to out.log in the home folder.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                ClusterNodeTest.class.getName(), home.toString(), id, String.valueOf(port), staticNodes)
                .redirectErrorStream(true).redirectOutput(Files.createDirectories(home).resolve("out.log").toFile()).start();
    }

    public static void main(final String[] args) throws Exception {
        // The arguments are home folder, node id, port and static list, as startProgramProcess
        // passes them.
        final Injector node = startProgram(Path.of(args[0]), args[1], Integer.parseInt(args[2]), args[3]);
        final BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Each line read is a topic; a null line means the input was closed.
        for (String topic = commands.readLine(); topic != null; topic = commands.readLine()) {
            for (int i = 1; i <= 3; i++) {
                // Three QoS 1 messages whose payloads are the node id and a counter, e.g. "n2-1"
                // to "n2-3"; each publish is awaited for up to 10 seconds before the next one.
                node.getInstance(PublishService2.class).publish(new PublishMessageBuilder.PacketBuilder().withTopic(topic).withQos(Qos.AT_LEAST_ONCE)
                        .withClusterId(args[1]).withPayload((args[1] + "-" + i).getBytes(StandardCharsets.UTF_8)).build(), "publisher").get(10, TimeUnit.SECONDS);
            }
            // Written only after all three publishes, so a test can wait for this file and know
            // the messages were sent; each later topic overwrites it.
            Files.writeString(Path.of(args[0], "published"), topic);
        }
        Main.stop(node);
        // Exits the JVM once the program has stopped, so the parent process sees the child end.
        System.exit(0);
    }

    /** The client's details as the node's REST API answers them, once they report the given message queue size. */
    public static String awaitQueueSize(final Injector node, final String clientId, final int size) throws Exception {
        // The REST API was started on port 0, so its first bound port is asked for.
        final HttpRequest details = HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                + node.getInstance(RestApiServer.class).getBoundPorts()[0] + "/api/v1/mqtt/clients/" + clientId)).build();
        // The body is matched as text, e.g. "messageQueueSize":3, and is fetched again on each
        // poll.
        await(() -> HttpClient.newHttpClient().sendAsync(details, HttpResponse.BodyHandlers.ofString()).join().body()
                .contains("\"messageQueueSize\":" + size));
        // Fetched once more after the wait, so the caller gets the current body.
        return HttpClient.newHttpClient().send(details, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The node's bucket ring, once it holds the given number of nodes. */
    public static BucketRegistry ring(final Injector node, final int nodes) throws InterruptedException {
        final BucketRegistry ring = node.getInstance(Key.get(BucketRegistry.class, ClusterQualifier.class));
        // Returns the ring even if the count was not reached within await's limit.
        await(() -> ring.size() == nodes);
        return ring;
    }

    /** The first key of the form prefix + number that the node owns on the ring. */
    public static String ownedBy(final BucketRegistry ring, final String node, final String prefix) {
        // Tries prefix0, prefix1 and so on with no upper bound; it returns only when the node owns
        // one of them.
        for (int i = 0; ; i++) {
            if (node.equals(ring.getResponsibleNode(prefix + i))) {
                return prefix + i;
            }
        }
    }

    @Test
    void two_started_programs_join_then_one_leaves(@TempDir final Path home1, @TempDir final Path home2) throws Exception {
        final Injector[] nodes = startTwoPrograms(home1, home2);
        final Injector first = nodes[0];
        final Injector second = nodes[1];
        try {
            // Main.start returns a node already in RUNNING state.
            assertEquals(ClusterNodeState.RUNNING, first.getInstance(ClusterNode.class).getState());
            assertEquals(ClusterNodeState.RUNNING, second.getInstance(ClusterNode.class).getState());
            assertEquals(Set.of("n1", "n2"), first.getInstance(ClusterMessenger.class).getMembers());
            assertEquals(Set.of("n1", "n2"), second.getInstance(ClusterMessenger.class).getMembers());
            final ClusterManager firstStates = first.getInstance(ClusterManager.class);
            // The other node's state arrives later than membership, so it is polled for.
            await(() -> firstStates.getNodeState("n2") == ClusterNodeState.RUNNING);
            assertEquals(ClusterNodeState.RUNNING, firstStates.getNodeState("n2"));

            // After n2 stops, n1's member list shrinks to itself.
            Main.stop(second);
            await(() -> first.getInstance(ClusterMessenger.class).getMembers().size() == 1);
            assertEquals(Set.of("n1"), first.getInstance(ClusterMessenger.class).getMembers());
        } finally {
            Main.stop(second);
            Main.stop(first);
        }
    }

    @Test
    void a_request_reaches_its_handler_on_the_owner_node_and_the_answer_comes_back(@TempDir final Path home1,
                                                                                 @TempDir final Path home2) throws Exception {
        final Injector[] nodes = startTwoPrograms(home1, home2);
        final Injector first = nodes[0];
        final Injector second = nodes[1];
        try {
            final BucketRegistry buckets = ring(first, 2);
            // A topic owned by n2, so the request has to cross to the other node.
            final String topic = ownedBy(buckets, "n2", "home/");
            // the retained message is only in the owner's store
            final long now = System.currentTimeMillis();
            // Stored only in n2's store, so the answer can only come from n2's handler.
            second.getInstance(RetainedStore.class).put(new TelmeLin(topic, Qos.AT_LEAST_ONCE,
                    "on".getBytes(StandardCharsets.UTF_8), now, null, null, null, UserProperties2.EMPTY,
                    null, 60L, false), topic, now, false, 60);

            // The request is addressed to n2, and the callback turns the response into a
            // RetainedMessage.
            final RetainedMessage answer = first.getInstance(ClusterMessenger.class)
                    .sendRequestAsync(new TelmeLinGetRequest(topic), "n2", RetainedMessage.class)
                    .submit(new callback.ResponseClassCallback<RetainedMessage, TelmeLinGetRequest>(RetainedMessage.class))
                    .get(10, TimeUnit.SECONDS);
            assertArrayEquals("on".getBytes(StandardCharsets.UTF_8), answer.getPayload());
        } finally {
            Main.stop(second);
            Main.stop(first);
        }
    }

    @Test
    void a_stopped_program_started_again_with_its_node_id_joins_again(@TempDir final Path home1, @TempDir final Path home2) throws Exception {
        // The ports are fixed here so the restarted n2 can use the same port and static list.
        final int port1 = freePort();
        final int port2 = freePort();
        final String peers = "127.0.0.1:" + port1 + ",127.0.0.1:" + port2;
        final Injector first = startProgram(home1, "n1", port1, peers);
        Injector second = startProgram(home2, "n2", port2, peers);
        try {
            // node 2 has sent node 1 more messages than the new process sends while it joins
            for (int i = 0; i < 20; i++) {
                // Each session is awaited, so all twenty exist before n2 stops.
                second.getInstance(PersistenceService.class).createSession("before-" + i, false, 600, null, null).get(10, TimeUnit.SECONDS);
            }
            Main.stop(second);
            // n1 must see n2 gone before n2 starts again under the same id.
            await(() -> first.getInstance(ClusterMessenger.class).getMembers().size() == 1);
            // Same home, id and port as before the stop.
            second = startProgram(home2, "n2", port2, peers);
            assertEquals(ClusterNodeState.RUNNING, second.getInstance(ClusterNode.class).getState());
            assertEquals(Set.of("n1", "n2"), second.getInstance(ClusterMessenger.class).getMembers());
            // Created on the restarted n2 after it rejoins.
            second.getInstance(PersistenceService.class).createSession("after-restart", false, 600, null, null).get(10, TimeUnit.SECONDS);
            // Asked of n1 through its REST API; a 200 with the client's id shows that n1 knows the
            // session created on n2.
            final HttpResponse<String> details = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                    + first.getInstance(RestApiServer.class).getBoundPorts()[0] + "/api/v1/mqtt/clients/after-restart")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, details.statusCode(), details.body());
            assertTrue(details.body().contains("\"id\":\"after-restart\""), details.body());
        } finally {
            Main.stop(second);
            Main.stop(first);
        }
    }
}
