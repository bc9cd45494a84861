/*
 * Starts a program for each test with a chosen size for the trace event queue, registers one
 * recording for sensor clients on plant topics, and returns the path of its trace file. One test
 * records three packets, of which only one passes the filters, and then reads the file. The other
 * test stops the service's loop first, so the tiny queue fills and the recording is aborted. A
 * polling helper waits for the expected text, because writing happens asynchronously.
 */
package trace;

import app.filter.PacketFilter;
import app.runtime.Main;
import app.tracing.DefaultSeltaZaService;
import app.tracing.SeltaZaRegistry;
import app.tracing.TraceRecorder;
import client.ClientConnection2;
import cluster.ClusterNodeTest;
import com.google.inject.Injector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import publish.PublishMessage;
import publish.PublishMessageBuilder;
import qos.Qos;
import storage.DataDirectory;
import tracing.DefaultSeltaZaFactory;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Recording: the trace service's event loop writes the packets that pass a recording's filters to
 * {@code <data>/recordings/<id>.trace}; a full event queue aborts the recordings with the marker line.
 * The service is built by the program's injector with the bindings that bindings2/TracingModule gives it.
 */
class TraceRecordingFileTest {

    @TempDir
    File home;

    private Injector injector;
    private DefaultSeltaZaService service;
    private SeltaZaRegistry recordings;

    /**
     * queueSize goes into the program's configuration as the event loop queue size: 1000 for
     * normal writing and 2 for the overflow test.
     */
    private File start(final int queueSize) throws Exception {
        injector = ClusterNodeTest.startProgram(home.toPath(), "trace-recording.eventloop.queue.size=" + queueSize);
        // the recordings and the cluster sync that TracingModule binds (a single node is its own cluster)
        recordings = injector.getInstance(SeltaZaRegistry.class);
        service = injector.getInstance(DefaultSeltaZaService.class);

        // Started a minute ago and ending in an hour, so the recording is active when the packets
        // arrive.
        final PacketFilter filter = new PacketFilter.Builder()
                .setId("plant-trace")
                .addClientId("sensor-.*")
                .addTopic("plant/.*")
                .addPacketType(PublishMessage.class)
                .setStartTime(LocalDateTime.now().minusMinutes(1))
                .setExpiryTime(LocalDateTime.now().plusHours(1))
                .build();
        recordings.update(injector.getInstance(DefaultSeltaZaFactory.class).createRecording(filter));
        // Only the expected path is built here; the file exists once the loop writes to it.
        return new File(new File(injector.getInstance(DataDirectory.class).getFolder(), "recordings"), "plant-trace.trace");
    }

    @AfterEach
    void tearDown() {
        // Both null checks cover a test that failed inside start before the fields were set; the
        // service is shut down before the program stops.
        if (service != null) {
            service.shutdown();
        }
        if (injector != null) {
            Main.stop(injector);
        }
    }

    private static ClientConnection2 client(final String clientId) {
        return new ClientConnection2(clientId, true, null, "127.0.0.1", null, true, 0L, 60, "MQTTv5", "tcp");
    }

    private static PublishMessage publish(final String topic) {
        return new PublishMessageBuilder.PacketBuilder()
                .withTopic(topic)
                .withQos(Qos.AT_LEAST_ONCE)
                .withPayload(new byte[]{1})
                .build();
    }

    /**
     * Polls up to 100 times at 50 ms intervals, about 5 seconds, and returns the last content read
     * even if the text never appeared, so the caller's assertion shows what the file held.
     */
    private static String waitFor(final File file, final String text) throws Exception {
        String content = "";
        for (int i = 0; i < 100 && !content.contains(text); i++) {
            Thread.sleep(50);
            content = file.exists() ? Files.readString(file.toPath()) : "";
        }
        return content;
    }

    @Test
    void matching_packets_are_written_to_the_recordings_file() throws Exception {
        final File traceFile = start(1000);
        assertTrue(service.isEnabled());

        // gateway-1 fails the client regex and office/line-1 fails the topic regex; only the third
        // packet passes both.
        service.record(client("gateway-1"), publish("plant/line-1"), TraceRecorder.Direction.INCOMING);
        service.record(client("sensor-7"), publish("office/line-1"), TraceRecorder.Direction.INCOMING);
        service.record(client("sensor-7"), publish("plant/line-2"), TraceRecorder.Direction.INCOMING);

        // Waits for the passing packet's topic; the two filtered packets must then be absent.
        final String content = waitFor(traceFile, "plant/line-2");
        assertTrue(content.contains("[sensor-7]") && content.contains("plant/line-2"), content);
        assertFalse(content.contains("gateway-1"), content);
        assertFalse(content.contains("office/line-1"), content);
    }

    @Test
    void a_full_event_queue_aborts_the_recordings_with_the_marker_line() throws Exception {
        // A queue of only two events fills after a few offers once nothing takes from it.
        final File traceFile = start(2);
        // The loop ends on the shutdown event, so nothing drains the queue any more.
        service.shutdown();
        // Gives the loop time to consume the shutdown event and stop.
        Thread.sleep(200);

        // As the channel handlers do, packets are offered only while a recording is active.
        for (int i = 0; i < 10 && service.isEnabled(); i++) {
            service.record(client("sensor-1"), publish("plant/line-1"), TraceRecorder.Direction.INCOMING);
        }

        assertFalse(service.isEnabled());
        // The overflow marks the recording as aborted and writes the marker line to its file.
        assertTrue(recordings.getRecording("plant-trace").get().isAborted());
        assertTrue(waitFor(traceFile, "TRACING WAS ABORTED").contains("TRACING WAS ABORTED"));
    }
}
