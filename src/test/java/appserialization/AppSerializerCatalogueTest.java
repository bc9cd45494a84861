/*
 * Round-trip tests for cluster messages: each message is written by one Kryo instance and read by
 * another, and its fields are compared. The first tests use node(), which builds each Kryo by hand
 * with fixed class ids and serializers. The last test uses catalogueRoundTrip, which gets its Kryo
 * instances from the program's KryoProvider through Guice. Writer and reader must use the same
 * registrations, because for a registered class the bytes carry its id rather than its name.
 */
package appserialization;

import app.backup3.BackupResult;
import app.mqtt.base.UserProperties2;
import backup2.BackupErrorMessage;
import backup3.BackupEntry;
import codec.KryoFactory;
import codec2.TimestampSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import connection.ConnectionData;
import dashboard.metrics.CounterSample;
import dashboard.metrics.MetricsHistory;
import dashboard.metrics.MetricsSnapshot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import qos.Qos;
import replication.queue.SharedMessagesRequest;
import replication.wrapper.SharedMessagesRequestWrapper;
import session.request.ClientConnectedBasicRequest;
import session.request.ClientDisconnectedRequest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Messages of the serializers under app/ written by one node's Kryo and read by another's, with
 * the ids and serializers of app/executors2/KryoProvider's catalogue.
 */
class AppSerializerCatalogueTest {

    /**
     * Builds a new Kryo on every call, so roundTrip's writer and reader never share state. Each id
     * must match on both sides: if an id is registered to another class, the bytes are decoded
     * with the wrong serializer.
     */
    private static Kryo node() {
        final Kryo kryo = new KryoFactory();
        // With references off, Kryo writes no back-references for repeated objects. Writer and
        // reader must agree on this setting, because it changes the byte layout.
        kryo.setReferences(false);
        // HashMap gets id 12 and keeps Kryo's default serializer for it.
        kryo.register(java.util.HashMap.class, 12);
        kryo.register(ImmutableSet.class, new codec.ImmutableSetSerializer(), 58);
        kryo.register(ImmutableMap.class, new codec.ImmutableMapSerializer(), 59);
        kryo.register(ImmutableList.class, new codec.ImmutableListSerializer(), 60);
        kryo.register(ClientConnectedBasicRequest.class, new app.serialization2.SessionDataSerializer(), 36);
        kryo.register(ClientDisconnectedRequest.class, new app.serialization2.ExpiryInfoSerializer(), 37);
        kryo.register(MetricsHistory.class, new app.serializers.core.ContextSerializer(), 102);
        kryo.register(CounterSample.class, new app.serializers.core.RangeSerializer(), 103);
        kryo.register(MetricsSnapshot.class, new app.serializers.core.DetailSerializer(), 104);
        kryo.register(ConnectionData.class, new TimestampSerializer(), 136);
        kryo.register(BackupResult.class, new app.serializers.TaggedValueSerializer(), 10027);
        kryo.register(BackupEntry.class, new app.serializers.IdentitySerializer(), 10031);
        // Default serializers also apply to subclasses, so the concrete classes returned by
        // Guava's of() and copyOf() are written with these serializers too.
        kryo.addDefaultSerializer(ImmutableSet.class, new codec.ImmutableSetSerializer());
        kryo.addDefaultSerializer(ImmutableMap.class, new codec.ImmutableMapSerializer());
        kryo.addDefaultSerializer(ImmutableList.class, new codec.ImmutableListSerializer());
        return kryo;
    }

    private static Object roundTrip(final Object message) {
        // Starts with 256 bytes and, with a maximum of -1, grows without limit as the message is
        // written.
        final Output output = new Output(256, -1);
        node().writeClassAndObject(output, message);
        // toBytes returns only the bytes written so far, and a second, separate Kryo reads them
        // back.
        return node().readClassAndObject(new Input(output.toBytes()));
    }

    @Test
    void session_requests_read_back_equal() {
        final ConnectionData will = new ConnectionData("NOT_SET", "will/topic", Qos.AT_MOST_ONCE, new byte[]{9},
                false, 0, 100, null, new byte[]{1}, null, null, UserProperties2.EMPTY);
        final ClientConnectedBasicRequest connected = (ClientConnectedBasicRequest) roundTrip(
                new ClientConnectedBasicRequest(true, "client-1", "node-a", 1234L, will));
        assertTrue(connected.isCleanStart());
        assertEquals("client-1", connected.getClientId());
        assertEquals("node-a", connected.getNodeId());
        assertEquals(1234L, connected.getTimestamp());
        // The nested will data is checked through its topic.
        assertEquals("will/topic", connected.getConnectionInfo().getTopic());

        final ClientDisconnectedRequest disconnected = (ClientDisconnectedRequest) roundTrip(
                new ClientDisconnectedRequest("client-1", "gone", true, 99L));
        assertEquals("gone", disconnected.getReason());
        assertTrue(disconnected.isCleanStart());
        assertEquals(99L, disconnected.getTimestamp());
    }

    @Test
    void backup_entries_and_results_read_back_equal() {
        // All four constructor values come back through their getters: timestamp, size,
        // responsible node and file name.
        final BackupEntry entry = (BackupEntry) roundTrip(new BackupEntry(1700L, 4096L, "node-a", "backup-1.zip"));
        assertEquals(1700L, entry.getTimestamp());
        assertEquals(4096L, entry.getSize());
        assertEquals("node-a", entry.getResponsibleNode());
        assertEquals("backup-1.zip", entry.getFileName());

        final BackupResult result = (BackupResult) roundTrip(new BackupResult(BackupErrorMessage.ALREADY_RUNNING, 77L, "node-b"));
        assertEquals(BackupErrorMessage.ALREADY_RUNNING, result.getState());
        assertEquals(77L, result.getSize());
        assertEquals("node-b", result.getNodeId());
    }

    @Test
    void the_dashboard_history_of_a_node_reads_back_equal() {
        // Only the first and third constructor arguments are checked below: 10 as max points and 2
        // as window factor.
        final MetricsHistory history = new MetricsHistory(10, 5, 2);
        history.setNodeId("node-a");
        history.getConnections().put(1000L, 3L);
        history.getIncomingMessages().put(1000L, new CounterSample(1000L, 42L));
        history.getNodeCounts().put(1000L, 2L);

        final MetricsHistory read = (MetricsHistory) roundTrip(history);

        assertEquals("node-a", read.getNodeId());
        assertEquals(10, read.getMaxPoints());
        assertEquals(2, read.getWindowFactor());
        assertEquals(3L, read.getConnections().get(1000L));
        assertEquals(42L, read.getIncomingMessages().get(1000L).getValue());
        assertEquals(2L, read.getNodeCounts().get(1000L));
        // A map that was never filled reads back empty.
        assertTrue(read.getOutgoingMessages().isEmpty());
    }

    /**
     * JUnit gives each test a new temporary folder, which is used below as the data directory that
     * KryoProvider is built with.
     */
    @TempDir
    java.nio.file.Path home;

    /**
     * Writes with one Kryo of the program's own catalogue (KryoProvider, built by Guice as the program builds it)
     * and reads with another, as two nodes do.
     */
    private Object catalogueRoundTrip(final Object message) {
        // Only the factory's implementation and the data directory are bound here; Guice's
        // just-in-time bindings supply the rest of KryoProvider's dependencies.
        final app.executors2.KryoProvider kryoProvider = com.google.inject.Guice.createInjector(binder -> {
            binder.bind(tracing.SeltaZaFactory.class).to(tracing.DefaultSeltaZaFactory.class);
            binder.bind(storage.DataDirectory.class).toInstance(new storage.DataDirectory(home.toFile()));
        }).getInstance(app.executors2.KryoProvider.class);
        final Output output = new Output(256, -1);
        kryoProvider.createKryo().writeClassAndObject(output, message);
        return kryoProvider.createKryo().readClassAndObject(new Input(output.toBytes()));
    }

    @Test
    void a_shared_messages_request_and_its_id_list_reply_read_back_equal_through_the_catalogue() {
        // The wrapper is both written and read, and its getters return the shared name, offset and
        // count.
        final SharedMessagesRequestWrapper request = (SharedMessagesRequestWrapper) catalogueRoundTrip(
                new SharedMessagesRequestWrapper(new SharedMessagesRequest("group/a/b", 1700L, 25)));
        assertEquals("group/a/b", request.getSharedName());
        assertEquals(1700L, request.getOffset());
        assertEquals(25, request.getCount());

        // the reply of InflightMessagesRequestHandler: the messages found, in order
        final publish.PublishMessage message = new publish.PublishMessageBuilder.PacketBuilder()
                .withTopic("a/b").withQos(Qos.AT_LEAST_ONCE).withPayload(new byte[]{4, 2}).withPacketId(5).build();
        // One PublishPacket2 wrapping the message inside an ImmutableList, so both the list and
        // the packet go through the catalogue.
        final common.IdList reply = (common.IdList) catalogueRoundTrip(
                new common.IdList(ImmutableList.of(new message.PublishPacket2(message))));
        assertEquals(1, reply.getIds().size());
        // The cast only needs a PublishMessage back, not the PublishPacket2 that was written.
        final publish.PublishMessage read = (publish.PublishMessage) reply.getIds().get(0);
        assertEquals("a/b", read.getTopic());
        assertEquals(Qos.AT_LEAST_ONCE, read.getQoS());
        assertArrayEquals(new byte[]{4, 2}, read.getPayload());
    }
}
