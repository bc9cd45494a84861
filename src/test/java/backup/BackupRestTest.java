/*
 * Drives the backup endpoints over HTTP against one program, started once for the class and shared
 * by every test. base points at the management API on the REST server's first bound port. send
 * issues a request of any method with no body, awaitState polls a backup until a state appears,
 * and completedBackup stores a retained message, creates a backup and waits for COMPLETED. All
 * tests share one backup directory, so each takes its backup id from the creation response and
 * sleeps a second before creating, because ids resolve only to seconds. Two tests hold the backup
 * executor with a latch-blocked task to control when exports run.
 */
package backup;

import app.client.Subscription;
import app.clientsession.PersistenceService;
import app.clientsession.SharedSubscriptionManager;
import app.clientsession.SubscriptionStore2;
import app.mqtt.base.UserProperties2;
import app.runtime.Main;
import app.executors.BackupExecutorBinding;
import app.backup.export.TelmeLinExporter;
import backup2.BackupCache;
import backup2.BackupErrorMessage;
import backup2.BackupService;
import backup2.LocalBackupManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Key;
import backup3.BackupInformation;
import cluster.ClusterNodeTest;
import com.google.inject.Injector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import qos.Qos;
import responses.AppTimeZone;
import rest.api.RestApiServer;
import retained2.TelmeLin;
import retained3.AsyncRetainedStore;
import storage.DataDirectory;
import topic.ExtendedTopicInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The backup endpoints of the REST API, tried against the started program: create, list, get,
 * download, restore.
 */
class BackupRestTest {

    @TempDir
    static Path home;

    private static Injector injector;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        final int port = ClusterNodeTest.freePort();
        injector = ClusterNodeTest.startProgram(home, "nodeA", port, "127.0.0.1:" + port);
        base = "http://127.0.0.1:" + injector.getInstance(RestApiServer.class).getBoundPorts()[0] + "/api/v1/management";
    }

    @AfterAll
    static void stop() {
        Main.stop(injector);
    }

    @Test
    void a_backup_is_created_listed_and_got_by_id() throws Exception {
        final String id = completedBackup();
        // A completed backup is expected at <backup directory>/<id>/<id>.backup.
        final File backupFile = new File(injector.getInstance(DataDirectory.class).getBackupDirectory(), id + "/" + id + ".backup");
        assertTrue(backupFile.isFile(), backupFile.toString());
        // The list must hold an object whose first field is this id.
        assertTrue(send("GET", "/backups").body().contains("{\"id\":\"" + id + "\""));
        // A well-formed id that names no backup gives 404. A blank id, "%20" decoding to a space,
        // gives 400.
        assertEquals(404, send("GET", "/backups/19700101-000000").statusCode());
        assertEquals(400, send("GET", "/backups/%20").statusCode());
    }

    @Test
    void the_backup_file_is_downloaded() throws Exception {
        final String id = completedBackup();
        final HttpResponse<byte[]> file = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/files/backups/" + id)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, file.statusCode());
        final List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.body()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // An entry with the nodeA retained prefix exists because completedBackup stored a retained
        // message before creating the backup.
        assertTrue(entries.stream().anyMatch(name -> name.startsWith("retained-messages/nodeA-retained-messages-")), entries.toString());
        assertEquals(404, send("GET", "/files/backups/19700101-000000").statusCode());
    }

    @Test
    void a_restore_brings_back_retained_messages_sessions_and_subscriptions() throws Exception {
        final PersistenceService sessions = injector.getInstance(PersistenceService.class);
        final SubscriptionStore2 subscriptions = injector.getInstance(SubscriptionStore2.class);
        final SharedSubscriptionManager shared = injector.getInstance(SharedSubscriptionManager.class);
        // The session and both subscriptions, one plain and one shared, exist before the backup is
        // taken, so the backup should contain them.
        sessions.createSession("restored-client", false, 3600, null, null).get(10, TimeUnit.SECONDS);
        subscriptions.addSubscription("restored-client", new Subscription("plant/+/temp", Qos.AT_LEAST_ONCE)).get(10, TimeUnit.SECONDS);
        subscriptions.addSubscription("restored-client", new Subscription("$share/line/plant/#", Qos.AT_LEAST_ONCE)).get(10, TimeUnit.SECONDS);
        sessions.setSession("restored-client", false, 3600).get(10, TimeUnit.SECONDS); // disconnected, the session waits
        final String id = completedBackup();
        final AsyncRetainedStore retained = injector.getInstance(AsyncRetainedStore.class);
        // After the backup the state is removed: retained messages cleared, subscriptions cleared,
        // and the client deleted through the client endpoint. That endpoint is formed by swapping
        // "management" for "mqtt/clients/restored-client" in base and must answer 204.
        retained.clearAsync().get(10, TimeUnit.SECONDS);
        subscriptions.clearSubscriptions("restored-client").get(10, TimeUnit.SECONDS);
        assertEquals(204, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base.replace("management", "mqtt/clients/restored-client")))
                .DELETE().build(), HttpResponse.BodyHandlers.discarding()).statusCode());
        // These checks confirm that nothing survives the clearing, so anything seen after the
        // restore must come from the backup.
        assertNull(retained.getAsync("plant/line1").get(10, TimeUnit.SECONDS));
        assertFalse(sessions.getClientIds().get(10, TimeUnit.SECONDS).contains("restored-client"));
        assertEquals(Set.of(), topics(subscriptions, "restored-client"));
        assertEquals(Set.of(), sharedSubscribers(shared));

        // POST on a backup id starts a restore. It answers 200 with RESTORE_IN_PROGRESS at once,
        // and completion is then polled.
        final HttpResponse<String> restore = send("POST", "/backups/" + id);
        assertEquals(200, restore.statusCode(), restore.body());
        assertTrue(restore.body().contains("RESTORE_IN_PROGRESS"), restore.body());
        awaitState(id, "RESTORE_COMPLETED");
        final TelmeLin message = (TelmeLin) retained.getAsync("plant/line1").get(10, TimeUnit.SECONDS);
        assertNotNull(message);
        assertEquals("hello", new String(message.getPayload(), StandardCharsets.UTF_8));
        assertTrue(sessions.getClientIds().get(10, TimeUnit.SECONDS).contains("restored-client"));
        assertEquals(3600, sessions.getRetained("restored-client").get(10, TimeUnit.SECONDS).getSessionExpiryInterval());
        assertEquals(Set.of("plant/+/temp", "$share/line/plant/#"), topics(subscriptions, "restored-client"));
        // The shared subscription "$share/line/plant/#" makes the client a subscriber of group
        // "line" on "plant/#", looked up below as "line/plant/#".
        assertEquals(Set.of("restored-client"), sharedSubscribers(shared));
    }

    @Test
    void a_restore_is_refused_for_an_incomplete_an_unknown_or_a_blank_id() throws Exception {
        final long timestamp = 946684800000L;
        // A FAILED backup is put directly into the cache, so no export runs; its id is the folder
        // name of this timestamp.
        injector.getInstance(BackupCache.class).addBackup(new BackupInformation(timestamp, BackupInformation.BackupState.FAILED, "aborted"));
        final HttpResponse<String> restore = send("POST", "/backups/" + AppTimeZone.toFolderName(timestamp));
        // A backup that exists but is not completed gives 400 with an explanatory message, not
        // 404.
        assertEquals(400, restore.statusCode(), restore.body());
        assertTrue(restore.body().contains("is not completed and cannot be restored"), restore.body());
        assertEquals(404, send("POST", "/backups/19700101-000000").statusCode());
        assertEquals(400, send("POST", "/backups/%20").statusCode());
    }

    @Test
    void a_running_backup_is_aborted() throws Exception {
        // the single backup thread is held, so the export waits while it is aborted
        final CountDownLatch hold = new CountDownLatch(1);
        // Until hold is counted down this task keeps the backup executor busy, so the export
        // requested below cannot start.
        injector.getInstance(Key.get(ListeningExecutorService.class, BackupExecutorBinding.class)).submit(() -> {
            hold.await();
            return null;
        });
        Thread.sleep(1000); // backup ids have seconds
        final HttpResponse<String> created = send("POST", "/backups");
        // The id is taken from the first "id" field of the JSON response.
        final Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(created.body());
        assertTrue(id.find(), created.body());
        // deleteAll runs while the export is still waiting. After the latch is released, the
        // export is expected to end FAILED with the ABORTED_BY_CANCEL description.
        injector.getInstance(BackupService.class).deleteAll().get(10, TimeUnit.SECONDS);
        hold.countDown();
        awaitState(id.group(1), "FAILED");
        assertTrue(send("GET", "/backups/" + id.group(1)).body().contains(BackupErrorMessage.ABORTED_BY_CANCEL.getDescription()));
    }

    @Test
    void a_refused_second_export_leaves_the_running_export_directory() throws Exception {
        // the single backup thread is held, so the first export is still running at the second call
        final CountDownLatch hold = new CountDownLatch(1);
        injector.getInstance(Key.get(ListeningExecutorService.class, BackupExecutorBinding.class)).submit(() -> {
            hold.await();
            return null;
        });
        final TelmeLinExporter exporter = injector.getInstance(TelmeLinExporter.class);
        final File first = home.resolve("export-first").toFile();
        // With the executor held, the first export is accepted but cannot progress, so it is still
        // running at the second call.
        final ListenableFuture<BackupErrorMessage> running = exporter.startExport(System.currentTimeMillis(), LocalBackupManager.ExportType.RETAINED_MESSAGE, first);
        final BackupErrorMessage refused = exporter.startExport(System.currentTimeMillis(), LocalBackupManager.ExportType.RETAINED_MESSAGE,
                home.resolve("export-second").toFile()).get(10, TimeUnit.SECONDS);
        // The directory is read before the latch is released, while the first export is running;
        // it must still be the first export's directory, not the refused one's.
        final File directory = exporter.getExportDirectory();
        hold.countDown();
        assertEquals(BackupErrorMessage.FINISHED, running.get(10, TimeUnit.SECONDS));
        assertEquals(BackupErrorMessage.ALREADY_RUNNING, refused);
        assertEquals(first, directory);
    }

    /** Stores a retained message, creates a backup over REST and waits until it is completed. */
    private static synchronized String completedBackup() throws Exception {
        // A retained message is stored before every backup, so each backup has at least one
        // retained-messages entry.
        injector.getInstance(AsyncRetainedStore.class).putAsync("plant/line1", new TelmeLin("plant/line1", Qos.AT_LEAST_ONCE,
                "hello".getBytes(StandardCharsets.UTF_8), System.currentTimeMillis(), null, null, null, UserProperties2.EMPTY,
                null, 3600L, false), System.currentTimeMillis()).get(10, TimeUnit.SECONDS);
        Thread.sleep(1000); // backup ids have seconds
        final HttpResponse<String> created = send("POST", "/backups");
        assertEquals(200, created.statusCode(), created.body());
        final Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(created.body());
        assertTrue(id.find(), created.body());
        // A plain substring check: a body containing "IN_PROGRESS" inside a longer state also
        // passes.
        assertTrue(created.body().contains("IN_PROGRESS"), created.body());
        awaitState(id.group(1), "COMPLETED");
        return id.group(1);
    }

    /**
     * Polls at most 100 times, 100 ms apart (about 10 s). The quotes around the state keep
     * "COMPLETED" from matching "RESTORE_COMPLETED", because "\"state\":\"COMPLETED\"" is not a
     * substring of "\"state\":\"RESTORE_COMPLETED\"". The final assertion reports the last body
     * seen.
     */
    private static void awaitState(final String id, final String state) throws Exception {
        String body = "";
        for (int i = 0; i < 100 && !body.contains("\"state\":\"" + state + "\""); i++) {
            Thread.sleep(100);
            body = send("GET", "/backups/" + id).body();
        }
        assertTrue(body.contains("\"state\":\"" + state + "\""), body);
    }

    private static Set<String> topics(final SubscriptionStore2 subscriptions, final String clientId) throws Exception {
        // Each item is cast to Subscription and mapped to its topic filter; no items gives an
        // empty set.
        final Set<?> items = subscriptions.getClientSession(clientId).get(10, TimeUnit.SECONDS).getItems();
        return items.stream().map(subscription -> ((Subscription) subscription).getTopicFilter()).collect(Collectors.toSet());
    }

    private static Set<String> sharedSubscribers(final SharedSubscriptionManager shared) throws Exception {
        // Invalidates the entry for this group and filter before each read, so every call looks
        // the subscribers up afresh instead of reusing an earlier result.
        shared.invalidateSubscribers("line/plant/#");
        return shared.getSharedSubscribers("line/plant/#").get(10, TimeUnit.SECONDS).stream()
                .map(ExtendedTopicInfo::getClientId).collect(Collectors.toSet());
    }

    private static HttpResponse<String> send(final String method, final String path) throws Exception {
        // A new client per call; noBody lets POST and DELETE go out with an empty body.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }
}
