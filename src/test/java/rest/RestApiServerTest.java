/*
 * Starts a fresh program for each test and calls its REST API server over loopback HTTP. An
 * extension resource is registered, served under the extension's path and removed again. A second
 * program whose REST port is already in use is checked for leftover server threads.
 */
package rest;

import app.runtime.Main;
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
import javax.ws.rs.core.MediaType;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The REST API server of the program, started on the configured loopback address.
 */
class RestApiServerTest {

    @TempDir
    File home;

    private Injector injector;
    private RestApiServer server;
    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * A plain JAX-RS resource that answers GET /hello with text and is registered below as an
     * extension resource.
     */
    @Path("/hello")
    public static class HelloResource {
        @GET
        @Produces(MediaType.TEXT_PLAIN)
        public String hello() {
            return "hello";
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        injector = ClusterNodeTest.startProgram(home.toPath());
        // the REST API that the start runs
        server = injector.getInstance(RestApiServer.class);
    }

    @AfterEach
    void tearDown() {
        Main.stop(injector);
    }

    private HttpResponse<String> get(final String path) throws Exception {
        // The first port the server bound, read again on every call.
        final int port = server.getBoundPorts()[0];
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void extension_resource_is_served_under_its_id_until_the_extension_is_removed() throws Exception {
        assertTrue(server.getBoundPorts()[0] > 0);

        // Registered under the id my-ext, the resource is reached at
        // /api/v1/extensions/my-ext/hello; after removeExtension the same path gives 404.
        server.registerExtensionResource("my-ext", getClass().getClassLoader(), new HelloResource());
        final HttpResponse<String> response = get("/api/v1/extensions/my-ext/hello");
        assertEquals(200, response.statusCode());
        assertEquals("hello", response.body());

        server.removeExtension("my-ext");
        assertEquals(404, get("/api/v1/extensions/my-ext/hello").statusCode());
    }

    /**
     * Counts the live threads whose name starts with the REST API server's thread prefix.
     */
    private static long restApiThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("rest-api-http-server")).count();
    }

    @Test
    void a_second_program_whose_rest_api_port_is_taken_leaves_no_rest_api_threads_running(@TempDir final File other) throws Exception {
        final long before = restApiThreads();
        // The second program is told to use the port the first already holds, so its REST API
        // cannot bind; the thread count must then equal the count taken before the start.
        final Injector second = ClusterNodeTest.startProgram(other.toPath(), "rest-api.default.port=" + server.getBoundPorts()[0]);
        try {
            assertEquals(before, restApiThreads());
        } finally {
            // Stopped in finally so a failed assertion does not leave the second program running.
            Main.stop(second);
        }
    }
}
