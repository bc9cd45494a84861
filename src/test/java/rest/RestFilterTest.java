package rest;

import app.annotations.Described;
import app.annotations.InternalMarker;
import app.runtime.Main;
import cluster4.ClusterManager;
import cluster4.ClusterNodeState;
import cluster4.ClusterStore;
import com.google.common.util.concurrent.Futures;
import com.google.inject.Injector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import rest.api.RestApiServer;
import rest.feature.RestFilterRegistrar;
import storage.DataDirectory;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.MediaType;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The REST API's request filters as the program's RestFilterRegistrar attaches them: 503 while a
 * node joins or merges, 503 while not every node supports a versioned endpoint.
 */
class RestFilterTest {

    @TempDir
    File home;

    private Injector injector;
    private RestApiServer server;
    private ClusterManager clusterManager;
    /** What the cluster's version check answers: true = some node is older than the endpoint. */
    private final AtomicBoolean olderNodeRunning = new AtomicBoolean(false);
    private final HttpClient client = HttpClient.newHttpClient();

    @Path("/test")
    public static class TestResource {
        @GET
        @Path("/internal")
        @InternalMarker
        @Produces(MediaType.TEXT_PLAIN)
        public String internal() {
            return "ok";
        }

        @GET
        @Path("/versioned")
        @Described("4.4.0")
        @Produces(MediaType.TEXT_PLAIN)
        public void versioned(@Suspended final AsyncResponse response) {
            response.resume("ok");
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        final File conf = new File(home, "conf");
        assertTrue(conf.mkdirs());
        Files.writeString(new File(conf, "settings.properties").toPath(),
                "rest-api.default.port=0\nrest-api.default.bind.address=127.0.0.1\n"
                        + "cluster.transport.bind-port=" + freePort() + "\n");
        injector = Main.start(new DataDirectory(home));
        clusterManager = injector.getInstance(ClusterManager.class);
        final ClusterStore versions = (ClusterStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ClusterStore.class}, (proxy, method, args) -> {
                    if (method.getName().equals("checkNodeRunning")) {
                        return Futures.immediateFuture(olderNodeRunning.get());
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        server = injector.getInstance(RestApiServer.class);
        server.start();
        server.registerProvider(new RestFilterRegistrar(versions, clusterManager));
        server.registerResource(new TestResource());
    }

    @AfterEach
    void tearDown() {
        server.stop();
        Main.stop(injector);
    }

    private int get(final String path) throws Exception {
        final int port = server.getBoundPorts()[0];
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).GET().build(),
                HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @Test
    void requests_get_503_while_a_node_joins_or_merges() throws Exception {
        clusterManager.setNodeState("node-b", ClusterNodeState.RUNNING);
        assertEquals(200, get("/test/internal"));

        clusterManager.setNodeState("node-b", ClusterNodeState.JOINING);
        assertEquals(503, get("/test/internal"));

        clusterManager.setNodeState("node-b", ClusterNodeState.MERGING);
        assertEquals(503, get("/test/internal"));

        clusterManager.setNodeState("node-b", ClusterNodeState.RUNNING);
        assertEquals(200, get("/test/internal"));
    }

    @Test
    void versioned_endpoint_gets_503_until_every_node_supports_it() throws Exception {
        olderNodeRunning.set(true);
        assertEquals(503, get("/test/versioned"));

        olderNodeRunning.set(false);
        assertEquals(200, get("/test/versioned"));
    }

    /** A free port for this node's cluster transport, so that tests do not share one. */
    private static int freePort() throws java.io.IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
