/*
 * Starts a program for each test and registers a resource with one marked and one
 * version-annotated method. It then changes node states in the cluster manager and the local
 * node's version in the cluster store. Only the status codes that the filters produce are read.
 */
package rest;

import app.annotations.Described;
import app.annotations.InternalMarker;
import app.cluster4.ClusterIdGenerator;
import app.runtime.Main;
import cluster4.ClusterManager;
import cluster4.ClusterNodeState;
import cluster4.ClusterStore;
import cluster.ClusterNodeTest;
import com.google.inject.Injector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import rest.api.RestApiServer;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.MediaType;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
    private ClusterStore versions;
    private String localNode;
    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * internal carries InternalMarker; versioned carries Described with 4.4.0 and answers
     * asynchronously through a suspended AsyncResponse.
     */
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
        injector = ClusterNodeTest.startProgram(home.toPath());
        clusterManager = injector.getInstance(ClusterManager.class);
        versions = injector.getInstance(ClusterStore.class);
        // The local node's id, used to set the version this node reports.
        localNode = injector.getInstance(ClusterIdGenerator.class).getClusterId();
        // the REST API that the start runs, with the RestFilterRegistrar that the extension bootstrap registers
        server = injector.getInstance(RestApiServer.class);
        server.registerResource(new TestResource());
    }

    @AfterEach
    void tearDown() {
        Main.stop(injector);
    }

    private int get(final String path) throws Exception {
        // Returns only the status code, since the body is not needed.
        final int port = server.getBoundPorts()[0];
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).GET().build(),
                HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @Test
    void requests_get_503_while_a_node_joins_or_merges() throws Exception {
        // Every state change goes to node-b; the filter's answer follows that node's state on each
        // request.
        clusterManager.setNodeState("node-b", ClusterNodeState.RUNNING);
        assertEquals(200, get("/test/internal"));

        clusterManager.setNodeState("node-b", ClusterNodeState.JOINING);
        assertEquals(503, get("/test/internal"));

        clusterManager.setNodeState("node-b", ClusterNodeState.MERGING);
        assertEquals(503, get("/test/internal"));

        // Back to RUNNING gives 200 again, so a 503 does not persist past the state that caused
        // it.
        clusterManager.setNodeState("node-b", ClusterNodeState.RUNNING);
        assertEquals(200, get("/test/internal"));
    }

    @Test
    void versioned_endpoint_gets_503_until_every_node_supports_it() throws Exception {
        // this node (a single node is its own cluster) reports a version older than the endpoint's
        versions.setVersion(localNode, "4.3.0");
        assertEquals(503, get("/test/versioned"));

        // Reporting exactly 4.4.0 is enough for 200, so an equal version meets the endpoint's
        // requirement.
        versions.setVersion(localNode, "4.4.0");
        assertEquals(200, get("/test/versioned"));
    }
}
