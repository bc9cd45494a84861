/*
 * Runs each scenario on real started programs with separate temporary homes. The first test fills
 * program A with a retained message without expiry and a queued QoS 1 message for an offline
 * session. It backs up A over REST, stops A, copies the backup file under the same id into a fresh
 * program B, then restores and reads both messages back on B. The second test starts a two-node
 * cluster and queues one message on a queue owned by n2 that n1 also holds. It backs up from n1
 * and checks that only n2's shared-subscriptions entry is in the file.
 */
package backup;

import app.client.Subscription;
import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;
import app.mqtt.base.UserProperties2;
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
import rest.api.RestApiServer;
import retained2.TelmeLin;
import retained2.TelmeLinStore2;
import retained3.AsyncRetainedStore;
import storage.DataDirectory;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A backup made on one started program and restored on a second, fresh one brings back a retained
 * message without expiry as it was and the queued messages of an offline client with their payloads;
 * in a cluster of two, a shared queue held by both nodes is exported once, by the node that owns it.
 */
class BackupRestoreContentTest {

    @Test
    void a_restore_on_a_fresh_program_brings_back_retained_and_queued_messages_as_they_were(
            @TempDir final Path homeA, @TempDir final Path homeB) throws Exception {
        final Injector a = ClusterNodeTest.startProgram(homeA);
        final String id;
        final Path file;
        try {
            // null is passed where the other backup tests pass 3600L, and after the restore the
            // expiry interval must still be null.
            a.getInstance(AsyncRetainedStore.class).putAsync("plant/line1", new TelmeLin("plant/line1", Qos.AT_LEAST_ONCE,
                    "hello".getBytes(StandardCharsets.UTF_8), System.currentTimeMillis(), null, null, null, UserProperties2.EMPTY,
                    null, null, false), System.currentTimeMillis()).get(10, TimeUnit.SECONDS);
            // alice gets a session with expiry 3600 and the subscription shop/#. She is then
            // marked offline, so the publish below is queued for her rather than delivered.
            a.getInstance(PersistenceService.class).createSession("alice", false, 3600, null, null).get(10, TimeUnit.SECONDS);
            a.getInstance(SubscriptionStore2.class).addSubscription("alice", new Subscription("shop/#", Qos.AT_LEAST_ONCE)).get(10, TimeUnit.SECONDS);
            a.getInstance(PersistenceService.class).setSession("alice", false, 3600).get(10, TimeUnit.SECONDS);
            a.getInstance(PublishInterceptor.class).publish(new PublishMessageBuilder.PacketBuilder().withTopic("shop/orders")
                    .withQos(Qos.AT_LEAST_ONCE).withPayload("42".getBytes(StandardCharsets.UTF_8)).build(), "publisher").get(10, TimeUnit.SECONDS);
            // The backup is taken only once alice's queue holds the message; otherwise the backup
            // could miss it.
            ClusterNodeTest.await(() -> !a.getInstance(AsyncPersistence.class).listSubscriptions("alice", false).isEmpty());
            Thread.sleep(1000); // backup ids have seconds
            id = createBackup(base(a));
            // The path is captured before A stops; the file stays on disk and is copied to B
            // below.
            file = Path.of(a.getInstance(DataDirectory.class).getBackupDirectory().getPath(), id, id + ".backup");
        } finally {
            Main.stop(a);
        }

        final Injector b = ClusterNodeTest.startProgram(homeB);
        try {
            // B never made this backup, so the file is placed where B keeps backups, <backup
            // directory>/<id>/<id>.backup, before the restore is requested by that id.
            final Path target = Files.createDirectories(b.getInstance(DataDirectory.class).getBackupDirectory().toPath().resolve(id));
            Files.copy(file, target.resolve(id + ".backup"));
            final String base = base(b);
            // The POST response is not checked here; success is shown only by reaching
            // RESTORE_COMPLETED.
            send(base, "POST", "/backups/" + id);
            awaitState(base, id, "RESTORE_COMPLETED");
            // as the control center's retained message view loads it
            final TelmeLin retained = b.getInstance(TelmeLinStore2.class).getBlocking("plant/line1");
            assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), retained.getPayload());
            assertNull(retained.getMessageExpiryInterval());
            final List<PublishMessage> queued = new ArrayList<>();
            // addAll returns false while the fetch finds nothing, so await keeps retrying. It
            // stops at the first non-empty fetch, and the list then holds that fetch alone.
            ClusterNodeTest.await(() -> queued.addAll(Futures.getUnchecked(b.getInstance(AsyncPersistence.class)
                    .fetchByIds("alice", false, ImmutableIntArray.of(1), Long.MAX_VALUE, null))));
            assertEquals(1, queued.size());
            // The queued message must keep the payload "42" that was published on A.
            assertArrayEquals("42".getBytes(StandardCharsets.UTF_8), queued.get(0).getPayload());
        } finally {
            Main.stop(b);
        }
    }

    @Test
    void each_shared_queue_is_exported_once_by_the_node_that_owns_it(@TempDir final Path home1, @TempDir final Path home2)
            throws Exception {
        final Injector[] nodes = ClusterNodeTest.startTwoPrograms(home1, home2);
        final Injector first = nodes[0];
        final Injector second = nodes[1];
        try {
            ClusterNodeTest.ring(second, 2);
            // The queue name is chosen through ownedBy with node n2 and prefix "workers/shop/";
            // the message below carries cluster id n2 to match.
            final String queue = ClusterNodeTest.ownedBy(ClusterNodeTest.ring(first, 2), "n2", "workers/shop/");
            // the owner n2 queues the message and replicates it to n1
            second.getInstance(AsyncPersistence.class).sendPublishSimple(queue, new PublishMessageBuilder.PacketBuilder()
                    .withTopic("shop/orders").withQos(Qos.AT_LEAST_ONCE).withPayload("42".getBytes(StandardCharsets.UTF_8))
                    .withClusterId("n2").withPublishId(1).build(), true).get(10, TimeUnit.SECONDS);
            ClusterNodeTest.await(() -> !first.getInstance(AsyncPersistence.class).listSubscriptions(queue, true).isEmpty());
            // n1 holds exactly one entry for the queue, so a copy exists on the node that is not
            // the owner.
            assertEquals(1, first.getInstance(AsyncPersistence.class).listSubscriptions(queue, true).size());
            Thread.sleep(1000); // backup ids have seconds
            final String base = base(first);
            final String id = createBackup(base);

            final byte[] backup = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/files/backups/"
                    + id)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
            final List<String> shared = new ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(backup))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    if (entry.getName().startsWith("shared-subscriptions/")) {
                        shared.add(entry.getName());
                    }
                }
            }
            // Only n2's file appears, so n1's copy is not exported and the queue is written once.
            assertEquals(List.of("shared-subscriptions/n2-shared-subscriptions-0.xml"), shared);
        } finally {
            Main.stop(second);
            Main.stop(first);
        }
    }

    private static String base(final Injector injector) {
        return "http://127.0.0.1:" + injector.getInstance(RestApiServer.class).getBoundPorts()[0] + "/api/v1/management";
    }

    /** Makes a backup over REST and waits until it is completed; returns its id. */
    private static String createBackup(final String base) throws Exception {
        // The creation response is not status-checked; a missing id fails at find instead.
        final Matcher created = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(send(base, "POST", "/backups"));
        assertTrue(created.find());
        awaitState(base, created.group(1), "COMPLETED");
        return created.group(1);
    }

    private static void awaitState(final String base, final String id, final String state) throws Exception {
        String body = "";
        // Allows up to 200 polls of 100 ms, about 20 s: twice the wait in BackupRestTest.
        for (int i = 0; i < 200 && !body.contains("\"state\":\"" + state + "\""); i++) {
            Thread.sleep(100);
            body = send(base, "GET", "/backups/" + id);
        }
        assertTrue(body.contains("\"state\":\"" + state + "\""), body);
    }

    private static String send(final String base, final String method, final String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
