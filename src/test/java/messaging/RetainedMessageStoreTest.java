/*
 * Starts one node with only itself as peer and changes its retained messages with add, remove and
 * clear cluster requests sent to n1, the node itself. The results are read through the store the
 * injector binds for the SDK's RetainedMessageStore, cast to TelmeLinStore2 for its blocking read.
 * Each request is awaited before the reads that follow it.
 */
package messaging;

import app.mqtt.base.UserProperties2;
import app.runtime.Main;
import callback.ResponseClassCallback;
import cluster.ClusterNodeTest;
import cluster5.ClusterMessenger;
import com.google.inject.Injector;
import com.hivemq.extension.sdk.api.services.publish.RetainedMessageStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import qos.Qos;
import request.ClusterMessage;
import retained2.TelmeLin;
import retained2.TelmeLinStore2;
import telmelin.TelmeLinAddRequest;
import telmelin.TelmeLinClearRequest;
import telmelin.TelmeLinRemoveRequest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Retained messages of a started program: added, removed and cleared by the cluster requests its
 * handlers serve, read through the SDK's RetainedMessageStore as ServicesModule binds it.
 */
class RetainedMessageStoreTest {

    /**
     * Sends the request to "n1", the node itself, and waits up to 10 seconds for the Void reply,
     * so the change is answered before the next read.
     */
    private static void send(final Injector node, final ClusterMessage request) throws Exception {
        node.getInstance(ClusterMessenger.class).sendRequestAsync(request, "n1", Void.class)
                .submit(new ResponseClassCallback<Void, ClusterMessage>(Void.class)).get(10, TimeUnit.SECONDS);
    }

    /**
     * Builds a retained message with the fields checked later: QoS EXACTLY_ONCE, the payload as
     * UTF-8 and an expiry interval of 120. The other arguments are null, empty or false.
     */
    private static TelmeLin message(final String topic, final String payload) {
        return new TelmeLin(topic, Qos.EXACTLY_ONCE, payload.getBytes(StandardCharsets.UTF_8), System.currentTimeMillis(),
                "text/plain", null, null, UserProperties2.EMPTY, null, 120L, false);
    }

    @Test
    void retained_messages_are_added_read_removed_and_cleared(@TempDir final Path home) throws Exception {
        final int port = ClusterNodeTest.freePort();
        final Injector node = ClusterNodeTest.startProgram(home, "n1", port, "127.0.0.1:" + port);
        try {
            final TelmeLinStore2 store = (TelmeLinStore2) node.getInstance(RetainedMessageStore.class);
            send(node, new TelmeLinAddRequest("home/door", message("home/door", "open"), System.currentTimeMillis()));
            send(node, new TelmeLinAddRequest("home/light", message("home/light", "on"), System.currentTimeMillis()));

            // For a topic with no retained message, getBlocking returns an entry whose isEmpty is
            // true, as the checks after the removal rely on, and not null.
            final TelmeLin door = store.getBlocking("home/door");
            assertFalse(door.isEmpty());
            assertArrayEquals("open".getBytes(StandardCharsets.UTF_8), door.getPayload());
            assertEquals(Qos.EXACTLY_ONCE, door.getQos());
            assertEquals(120L, door.getMessageExpiryInterval());

            // Removing home/door must leave home/light in place; only the clear request below
            // removes it.
            send(node, new TelmeLinRemoveRequest(System.currentTimeMillis(), "home/door"));
            assertTrue(store.getBlocking("home/door").isEmpty());
            assertFalse(store.getBlocking("home/light").isEmpty());

            send(node, TelmeLinClearRequest.INSTANCE);
            assertTrue(store.getBlocking("home/light").isEmpty());
        } finally {
            Main.stop(node);
        }
    }
}
