/*
 * Starts two connected programs once for the class, creates trace recordings through node1's REST
 * API, and watches them appear on node2 and disappear from it. For the download, each node records
 * one matching publish into its own recording file, and node1 then returns a zip that holds one
 * entry per node. The waits rely on the await helper, because replication and file writes happen
 * asynchronously.
 */
package trace;

import app.runtime.Main;
import app.tracing.DefaultSeltaZaService;
import app.tracing.SeltaZaRegistry;
import app.tracing.TraceRecorder;
import client.ClientConnection2;
import com.google.inject.Injector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import publish.PublishMessageBuilder;
import qos.Qos;
import rest.api.RestApiServer;
import storage.DataDirectory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static cluster.ClusterNodeTest.await;
import static cluster.ClusterNodeTest.startTwoPrograms;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Trace recordings on two started programs: created and deleted recordings reach the other node,
 * and a download zips the recording's file of each node.
 */
class TraceClusterTest {

    /**
     * One temporary directory for the class; each program gets its own n1 or n2 folder below it.
     */
    @TempDir
    static Path home;

    private static Injector node1;
    private static Injector node2;
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        final Injector[] nodes = startTwoPrograms(home.resolve("n1"), home.resolve("n2"));
        node1 = nodes[0];
        node2 = nodes[1];
    }

    @AfterAll
    static void stop() {
        // node2 stops before node1, the reverse of the start order.
        Main.stop(node2);
        Main.stop(node1);
    }

    /**
     * Sends to the REST port of the given node with a JSON content type; a null body becomes an
     * empty request body, and the handler decides whether the response is read as text or as
     * bytes.
     */
    private static <T> HttpResponse<T> send(final Injector node, final String method, final String path, final String body,
                                            final HttpResponse.BodyHandler<T> handler) throws Exception {
        final int port = node.getInstance(RestApiServer.class).getBoundPorts()[0];
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), handler);
    }

    private static void create(final String name, final long startAt) throws Exception {
        // The recording lasts two hours from startAt (7,200,000 ms) and traces only
        // MQTT_MESSAGE_PUBLISH from clients whose id matches sensor-.*; Instant prints both times
        // in ISO-8601 form.
        final String body = "{\"seltaZa\":{\"name\":\"" + name + "\",\"startAt\":\"" + Instant.ofEpochMilli(startAt)
                + "\",\"endAt\":\"" + Instant.ofEpochMilli(startAt + 7_200_000)
                + "\",\"events\":[\"MQTT_MESSAGE_PUBLISH\"],\"clientIdFilters\":[{\"regex\":\"sensor-.*\"}]}}";
        // Always created on node1, so what the tests observe on node2 is the replicated copy.
        assertEquals(201, send(node1, "POST", "/api/v1/management/trace-recordings", body, HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    @Test
    void a_recording_created_and_deleted_on_one_node_is_created_and_deleted_on_the_other() throws Exception {
        // Starting an hour ahead (3,600,000 ms), the recording is not yet active, yet it must
        // still reach node2.
        create("replicated", System.currentTimeMillis() + 3_600_000);
        final SeltaZaRegistry recordings2 = node2.getInstance(SeltaZaRegistry.class);
        await(() -> recordings2.getRecording("replicated").isPresent());
        assertTrue(recordings2.getRecording("replicated").isPresent());

        // Deleted on node1 with 204, after which node2 must lose it too.
        assertEquals(204, send(node1, "DELETE", "/api/v1/management/trace-recordings/replicated", null,
                HttpResponse.BodyHandlers.ofString()).statusCode());
        await(() -> !recordings2.getRecording("replicated").isPresent());
        assertFalse(recordings2.getRecording("replicated").isPresent());
    }

    @Test
    void a_download_zips_the_recording_file_of_each_node() throws Exception {
        // Starting a minute ago (60,000 ms) makes the recording active now, so the packets
        // recorded below are written.
        create("downloaded", System.currentTimeMillis() - 60_000);
        // Waits for the copy on node2, because node2 records against its own registry below.
        await(() -> node2.getInstance(SeltaZaRegistry.class).getRecording("downloaded").isPresent());
        for (final Injector node : new Injector[]{node1, node2}) {
            // Client sensor-1 matches the sensor-.* filter, so each node writes this incoming
            // publish to its own file.
            node.getInstance(DefaultSeltaZaService.class).record(
                    new ClientConnection2("sensor-1", true, null, "127.0.0.1", null, true, 0L, 60, "MQTTv5", "tcp"),
                    new PublishMessageBuilder.PacketBuilder().withTopic("plant/line-1").withQos(Qos.AT_LEAST_ONCE)
                            .withPayload(new byte[]{1}).build(), TraceRecorder.Direction.INCOMING);
            // The file lives in the recordings folder of each node's data directory; the length
            // check waits for the asynchronous write.
            final File file = new File(node.getInstance(DataDirectory.class).getFolder(), "recordings/downloaded.trace");
            await(() -> file.length() > 0);
        }

        // Requested only from node1, yet the zip must also hold node2's file.
        final HttpResponse<byte[]> download = send(node1, "GET", "/api/v1/management/files/trace-recordings/downloaded",
                null, HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, download.statusCode(), new String(download.body()));
        final Set<String> entries = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download.body()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Each entry's text must contain the published topic, whichever node wrote it.
                final String content = new String(zip.readAllBytes());
                assertTrue(content.contains("plant/line-1"), content);
                entries.add(entry.getName());
            }
        }
        // Entry names are prefixed with n1 and n2, one entry per node.
        assertEquals(Set.of("n1/downloaded.trace", "n2/downloaded.trace"), entries);
    }
}
