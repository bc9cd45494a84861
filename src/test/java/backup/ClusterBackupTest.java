/*
 * Backs up and restores a cluster of two started programs through the REST API of the first node
 * only. Once the first node's registry sees both nodes, ten retained messages are stored on each
 * node under its own topic prefix. A backup is created and downloaded, and entries from both n1
 * and n2 must be present. A client registered on the second node then makes a restore fail its
 * prerequisites. After the client is removed, a second restore of the same backup completes.
 */
package backup;

import app.backup4.ImportStatus;
import app.mqtt.base.UserProperties2;
import app.runtime.Main;
import bucket.BucketRegistry;
import channel.ClientChannelRegistry;
import cluster.ClusterNodeTest;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.hivemq.bootstrap.ClientConnection;
import core.ClientChannelRegistryImpl;
import io.netty.channel.embedded.EmbeddedChannel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import qos.Qos;
import qualifiers.ClusterQualifier;
import rest.api.RestApiServer;
import retained2.TelmeLin;
import retained3.AsyncRetainedStore;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A backup of a cluster of two started programs: each node's export is collected into the one
 * backup file, and a restore is refused while the other node does not meet the prerequisites.
 */
class ClusterBackupTest {

    @Test
    void the_backup_collects_every_node_and_the_restore_checks_every_node(@TempDir final Path home1, @TempDir final Path home2)
            throws Exception {
        final Injector[] nodes = ClusterNodeTest.startTwoPrograms(home1, home2);
        final Injector first = nodes[0];
        final Injector second = nodes[1];
        try {
            final BucketRegistry registry = first.getInstance(Key.get(BucketRegistry.class, ClusterQualifier.class));
            // The backup is started only when the registry counts both nodes, so the second node
            // can take part in it.
            ClusterNodeTest.await(() -> registry.getNodes().size() == 2);
            final String base = "http://127.0.0.1:" + first.getInstance(RestApiServer.class).getBoundPorts()[0] + "/api/v1/management";
            for (final Injector node : List.of(first, second)) {
                for (int i = 0; i < 10; i++) {
                    // The first node stores a/0 to a/9 and the second b/0 to b/9, giving each node
                    // retained data of its own to export.
                    final String topic = (node == first ? "a/" : "b/") + i;
                    node.getInstance(AsyncRetainedStore.class).putAsync(topic, new TelmeLin(topic, Qos.AT_LEAST_ONCE,
                            "hello".getBytes(StandardCharsets.UTF_8), System.currentTimeMillis(), null, null, null,
                            UserProperties2.EMPTY, null, 3600L, false), System.currentTimeMillis()).get(10, TimeUnit.SECONDS);
                }
            }
            final HttpResponse<String> created = send(base, "POST", "/backups");
            final Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(created.body());
            assertTrue(id.find(), created.body());
            awaitState(base, id.group(1), "COMPLETED");

            final HttpResponse<byte[]> file = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create(base + "/files/backups/" + id.group(1))).build(), HttpResponse.BodyHandlers.ofByteArray());
            final List<String> entries = new ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.body()))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    entries.add(entry.getName());
                }
            }
            // Both node prefixes must appear although the backup was requested only from the first
            // node.
            assertTrue(entries.stream().anyMatch(name -> name.startsWith("retained-messages/n1-")), entries.toString());
            assertTrue(entries.stream().anyMatch(name -> name.startsWith("retained-messages/n2-")), entries.toString());

            // a client connected to the other node refuses the restore; once it is gone the restore runs
            final ClientChannelRegistryImpl channels = (ClientChannelRegistryImpl) second.getInstance(ClientChannelRegistry.class);
            final ClientConnection connection = new ClientConnection(new EmbeddedChannel(), null);
            channels.add("connected-client", connection);
            // The request is still accepted with 200; the refusal shows up later as RESTORE_FAILED
            // with the FAILED_PREREQUISITES message in the backup's state body.
            assertEquals(200, send(base, "POST", "/backups/" + id.group(1)).statusCode());
            assertTrue(awaitState(base, id.group(1), "RESTORE_FAILED").contains(ImportStatus.FAILED_PREREQUISITES.getMessage()));
            // Removed with the same key and connection object that were added.
            channels.remove("connected-client", connection);
            // The same backup id can be restored again after a failed restore.
            assertEquals(200, send(base, "POST", "/backups/" + id.group(1)).statusCode());
            awaitState(base, id.group(1), "RESTORE_COMPLETED");
        } finally {
            Main.stop(second);
            Main.stop(first);
        }
    }

    /**
     * Polls up to 200 times, 100 ms apart, and returns the last body so callers can check its
     * message as well as its state.
     */
    private static String awaitState(final String base, final String id, final String state) throws Exception {
        String body = "";
        for (int i = 0; i < 200 && !body.contains("\"state\":\"" + state + "\""); i++) {
            Thread.sleep(100);
            body = send(base, "GET", "/backups/" + id).body();
        }
        assertTrue(body.contains("\"state\":\"" + state + "\""), body);
        return body;
    }

    private static HttpResponse<String> send(final String base, final String method, final String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }
}
