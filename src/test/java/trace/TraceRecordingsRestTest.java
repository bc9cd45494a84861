/*
 * Drives trace recordings through HTTP calls to the REST server of a program started by
 * ClusterNodeTest.startProgram in a temporary home, and checks each result in the response and in
 * the SeltaZaRegistry of the same injector. Every test starts its own program in setUp and stops
 * it in tearDown, so recordings made in one test are not seen by another. send builds each JSON
 * request against the server's first bound port, and recording builds a create body whose window
 * lies one to two hours ahead, so a new recording is listed as SCHEDULED. Two tests instead run
 * the control center's stop dialog and start form inside inControlCenterPage, which gives them a
 * UI with a locked session.
 */
package trace;

import app.runtime.Main;
import app.mqtt.MqttPacket;
import app.trace.ui.SeltaZaForm;
import app.trace.ui.StopTraceDialog;
import app.tracing.SeltaZaRegistry;
import cluster.ClusterNodeTest;
import com.google.inject.Injector;
import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.Button;
import com.vaadin.ui.DateTimeField;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import publish.PublishMessage;
import rest.api.RestApiServer;
import storage.DataDirectory;
import tracing.SeltaZaService;
import ui.LoginViewTest;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Trace recordings through the REST API: the resource that the extension bootstrap registers on the
 * program's REST server, with the cluster sync of a single node.
 */
class TraceRecordingsRestTest {

    /**
     * JUnit makes a fresh directory for each test, and it serves as the program's home, so the
     * data directory with its recordings folder starts empty every time.
     */
    @TempDir
    File home;

    private Injector injector;
    private RestApiServer server;
    private SeltaZaRegistry recordings;
    private final HttpClient client = HttpClient.newHttpClient();

    @BeforeEach
    void setUp() throws Exception {
        // The injector is kept so that tearDown stops this same program and the tests can fetch
        // its services.
        injector = ClusterNodeTest.startProgram(home.toPath());
        // the REST API that the start runs, with the resource that the extension bootstrap registers
        server = injector.getInstance(RestApiServer.class);
        // The registry is read directly to check what a REST request stored, without going through
        // the list endpoint.
        recordings = injector.getInstance(SeltaZaRegistry.class);
    }

    @AfterEach
    void tearDown() {
        Main.stop(injector);
    }

    private HttpResponse<String> send(final String method, final String path, final String body) throws Exception {
        // Only the first of the server's bound ports is used, and it is fetched on every call.
        final int port = server.getBoundPorts()[0];
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Content-Type", "application/json");
        // A null body becomes an empty body, as GET and DELETE send, while the JSON Content-Type
        // header is sent either way.
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String recording(final String name, final String clientIdRegex) {
        // startAt is now + 3,600,000 ms and endAt is now + 7,200,000 ms, so one and two hours
        // ahead, printed by Instant as ISO-8601 in UTC; with the start in the future the recording
        // is scheduled, not running.
        final long now = System.currentTimeMillis();
        // Name and regex are pasted into the JSON unescaped, so a caller must pass values without
        // quotes or backslashes, as every call here does.
        return "{\"seltaZa\":{\"name\":\"" + name + "\",\"startAt\":\"" + Instant.ofEpochMilli(now + 3_600_000)
                + "\",\"endAt\":\"" + Instant.ofEpochMilli(now + 7_200_000)
                + "\",\"events\":[\"MQTT_MESSAGE_PUBLISH\"],\"clientIdFilters\":[{\"regex\":\"" + clientIdRegex + "\"}]}}";
    }

    @Test
    void recording_is_created_with_its_filters_listed_and_deleted() throws Exception {
        assertEquals(201, send("POST", "/api/v1/management/trace-recordings", recording("my_trace-1", "sensor-.*")).statusCode());
        // The single clientIdFilters regex becomes the config's whole client id set, and since no
        // topic filters were sent the topic set is empty.
        assertEquals(Set.of("sensor-.*"), recordings.getRecording("my_trace-1").get().getConfig().getClientIds());
        assertEquals(Set.of(), recordings.getRecording("my_trace-1").get().getConfig().getTopics());

        final HttpResponse<String> list = send("GET", "/api/v1/management/trace-recordings", null);
        assertEquals(200, list.statusCode());
        assertTrue(list.body().contains("\"name\":\"my_trace-1\""), list.body());
        // SCHEDULED follows from the start an hour ahead of now.
        assertTrue(list.body().contains("\"state\":\"SCHEDULED\""), list.body());

        assertEquals(204, send("DELETE", "/api/v1/management/trace-recordings/my_trace-1", null).statusCode());
        // Deleting the same name again finds nothing, so the statuses go 204 then 404.
        assertEquals(404, send("DELETE", "/api/v1/management/trace-recordings/my_trace-1", null).statusCode());
    }

    @Test
    void short_names_other_characters_invalid_regexes_and_duplicates_are_refused() throws Exception {
        // Refused in turn are the two-character name "ab", the name "a.b.c" with dots, and "[" as
        // a regex that does not compile; none of them stores anything, as the later 201 for
        // valid-name shows.
        assertEquals(400, send("POST", "/api/v1/management/trace-recordings", recording("ab", "sensor-.*")).statusCode());
        assertEquals(400, send("POST", "/api/v1/management/trace-recordings", recording("a.b.c", "sensor-.*")).statusCode());
        assertEquals(400, send("POST", "/api/v1/management/trace-recordings", recording("valid-name", "[")).statusCode());
        assertEquals(201, send("POST", "/api/v1/management/trace-recordings", recording("valid-name", "sensor-.*")).statusCode());
        // Creating the same name a second time is a duplicate and is answered 400.
        assertEquals(400, send("POST", "/api/v1/management/trace-recordings", recording("valid-name", "sensor-.*")).statusCode());
    }

    @Test
    void a_running_or_waiting_recording_is_stopped_by_patch_and_other_states_are_refused() throws Exception {
        assertEquals(201, send("POST", "/api/v1/management/trace-recordings", recording("stop-me", "sensor-.*")).statusCode());
        // PATCH accepts only STOPPED as a target state, so asking for RUNNING on a scheduled
        // recording is 400.
        assertEquals(400, send("PATCH", "/api/v1/management/trace-recordings/stop-me", "{\"seltaZa\":{\"state\":\"RUNNING\"}}").statusCode());
        assertEquals(404, send("PATCH", "/api/v1/management/trace-recordings/unknown", "{\"seltaZa\":{\"state\":\"STOPPED\"}}").statusCode());

        final HttpResponse<String> stopped = send("PATCH", "/api/v1/management/trace-recordings/stop-me", "{\"seltaZa\":{\"state\":\"STOPPED\"}}");
        assertEquals(200, stopped.statusCode());
        assertTrue(stopped.body().contains("\"state\":\"STOPPED\""), stopped.body());
        // The stop is visible both in the PATCH response body and on the registry's entry.
        assertTrue(recordings.getRecording("stop-me").get().isStopped());
    }

    @Test
    void a_stopped_recording_with_a_short_file_is_downloaded() throws Exception {
        assertEquals(201, send("POST", "/api/v1/management/trace-recordings", recording("short-trace", "sensor-.*")).statusCode());
        assertEquals(200, send("PATCH", "/api/v1/management/trace-recordings/short-trace", "{\"seltaZa\":{\"state\":\"STOPPED\"}}").statusCode());
        // The recording never ran, so its file is written by hand as <name>.trace under recordings
        // in the data folder; mkdirs creates that folder if the program has not yet.
        final File recordingsDir = new File(injector.getInstance(DataDirectory.class).getFolder(), "recordings");
        recordingsDir.mkdirs();
        Files.writeString(new File(recordingsDir, "short-trace.trace").toPath(), "[sensor-1] plant/line-1\n");

        final int port = server.getBoundPorts()[0];
        // The download lives under /files/ rather than the list path and is read as bytes; the 30
        // s timeout bounds how long a stuck download can hold the test.
        final HttpResponse<byte[]> download = client.send(HttpRequest.newBuilder(
                        URI.create("http://127.0.0.1:" + port + "/api/v1/management/files/trace-recordings/short-trace"))
                .timeout(Duration.ofSeconds(30)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, download.statusCode(), new String(download.body()));
    }

    @Test
    void the_control_centers_stop_dialog_leaves_the_recording_stopped_and_listed() throws Exception {
        assertEquals(201, send("POST", "/api/v1/management/trace-recordings", recording("stop-in-ui", "sensor-.*")).statusCode());
        inControlCenterPage(ui -> {
            // buttonClick(null) opens the dialog as the list's stop button would, and the dialog
            // is then the UI's first window, whose Stop button confirms.
            new StopTraceDialog(ui, recordings.getRecording("stop-in-ui").get(), injector.getInstance(SeltaZaService.class)).buttonClick(null);
            LoginViewTest.find(ui.getWindows().iterator().next(), Button.class, b -> "Stop".equals(b.getCaption())).click();
        });

        final String list = send("GET", "/api/v1/management/trace-recordings", null).body();
        // The stop made through the dialog and service shows in the REST list, which reads the
        // same registry.
        assertTrue(list.contains("\"name\":\"stop-in-ui\"") && list.contains("\"state\":\"STOPPED\""), list);
    }

    @Test
    void the_control_centers_start_dialog_shows_an_empty_end_date_as_invalid() throws Exception {
        inControlCenterPage(ui -> {
            // Start is an hour ahead while the End field is created with no value.
            final DateTimeField startField = new DateTimeField("Start", LocalDateTime.now().plusHours(1));
            final List<Class<? extends MqttPacket>> packetTypes = new ArrayList<>(List.of(PublishMessage.class));
            // The form gets the client id set, an empty topic set, the publish packet type and the
            // name, start and end fields; with the end left empty, the test expects its click to
            // open a window whose Ok button is visible, which is how the invalid end date is
            // shown.
            new SeltaZaForm(new HashSet<>(Set.of("sensor-.*")), new HashSet<>(), packetTypes, new Label(), new Label(), new Label(),
                    new TextField("Name", "no-end-date"), startField, new DateTimeField("End"), new Label(), new Label(), ui,
                    injector.getInstance(SeltaZaService.class), new AtomicBoolean()).buttonClick(null);

            final Button ok = LoginViewTest.find(ui.getWindows().iterator().next(), Button.class, b -> "Ok".equals(b.getCaption()));
            assertTrue(ok != null && ok.isVisible());
        });
    }

    /**
     * Like a Consumer of the UI but allowed to throw, so page actions can call methods with
     * checked exceptions.
     */
    private interface PageAction {
        void run(UI ui) throws Exception;
    }

    /** Runs the action as a control center page does: in a UI of its own, under its session's lock. */
    private static void inControlCenterPage(final PageAction action) throws Exception {
        final LoginViewTest.TestSession session = new LoginViewTest.TestSession();
        // An empty init is enough because each action adds its components and windows directly.
        final UI ui = new UI() {
            @Override
            protected void init(final VaadinRequest request) {
            }
        };
        // The session lock is taken before the UI is tied to the session and held while the action
        // runs, since components change under it; the finally releases it and clears the current
        // UI even when the action throws, so nothing stays current for the next test on this
        // thread.
        session.lock();
        try {
            ui.setSession(session);
            UI.setCurrent(ui);
            action.run(ui);
        } finally {
            session.unlock();
            UI.setCurrent(null);
        }
    }
}
