/*
 * Checks that cluster messages and stored entries come back equal after a Kryo write and a read by
 * a second Kryo, the way two nodes would exchange them. Most tests go through roundTrip, where
 * both Kryo instances come from one KryoProvider. Tests that call clusterNode twice send and
 * receive through two ClusterSerializer instances, each built from its own Guice injector. One
 * test calls PropertyCodecs directly, with no Kryo instance involved. The last test checks that a
 * class outside the catalogue is refused with a message that names it.
 */
package codecs;

import app.cluster4.ClusterSerializer;
import app.executors2.KryoProvider;
import app.mqtt.base.UserProperties2;
import app.userproperties.UserProperty;
import attributestore.VersionedAttribute;
import client.ClientRef;
import clients.ConnectionDetails;
import clients.ConnectionResult;
import cluster3.AllowJoinRequest;
import codec.PropertyCodecs;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.ImmutableIntArray;
import com.google.inject.Guice;
import cluster4.CheckResult;
import connection.ConnectionData;
import format.PayloadFormatIndicator;
import license3.JoinLicenseCheckRequest;
import license3.LicenseDetails;
import license3.LicenseType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import qos.Qos;
import replication.queue.QueueReadNewReplicationRequest;
import storage.DataDirectory;
import tracing.DefaultSeltaZaFactory;
import tracing.SeltaZaFactory;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Cluster messages and stored entries written by one node's Kryo and read by another's. Each
 * Kryo is the program's base Kryo (codec.KryoFactory) with the registrations, ids and serializers
 * of app/executors2/KryoProvider for the types used here.
 */
class ClusterMessageCodecTest {

    /**
     * JUnit gives each test method a fresh temporary folder here, and every injector built in
     * kryoProvider binds DataDirectory to it, so no test touches a real data folder.
     */
    @TempDir
    Path home;

    /**
     * A node's cluster serializer fed with the Kryo catalogue of KryoProvider, as ClusterKryoModule hands it in.
     */
    private ClusterSerializer clusterNode() {
        final ClusterSerializer serializer = new ClusterSerializer(1, 1, 1);
        // useKryo gets a method reference, so the serializer can ask for a new Kryo whenever it
        // needs one; because each clusterNode call builds a new injector, the sending and the
        // receiving serializer in a test come from separate injectors.
        serializer.useKryo(kryoProvider()::createKryo);
        return serializer;
    }

    /**
     * Builds a new Guice injector on each call with two bindings: the tracing factory interface to
     * its default class, and the data directory under the test's temp folder; anything else
     * KryoProvider depends on must be buildable by Guice without an explicit binding.
     */
    private KryoProvider kryoProvider() {
        return Guice.createInjector(binder -> {
            binder.bind(SeltaZaFactory.class).to(DefaultSeltaZaFactory.class);
            binder.bind(DataDirectory.class).toInstance(new DataDirectory(home.toFile()));
        }).getInstance(KryoProvider.class);
    }

    /**
     * Writes the message with one Kryo of the program's catalogue and reads it with another, as two nodes do.
     */
    private Object roundTrip(final Object message) {
        final KryoProvider kryoProvider = kryoProvider();
        // A Kryo Output with a maximum size of -1 grows without limit, so a message longer than
        // the 256-byte starting buffer is still written whole rather than overflowing.
        final Output output = new Output(256, -1);
        // writeClassAndObject writes a class id before the object, so the second Kryo can only
        // read the object back if its registrations map that id to the same class.
        kryoProvider.createKryo().writeClassAndObject(output, message);
        // toBytes copies only the bytes written so far, so the Input sees exactly one message and
        // no unused buffer space.
        return kryoProvider.createKryo().readClassAndObject(new Input(output.toBytes()));
    }

    @Test
    void a_license_check_request_reads_back_equal_on_another_node() {
        // The first request sets all five license fields, so the assertions below check each of
        // them after the round trip.
        final JoinLicenseCheckRequest read = (JoinLicenseCheckRequest) roundTrip(
                new JoinLicenseCheckRequest(new LicenseDetails(LicenseType.CPU, 4, "L-1", 8, 10)));

        final LicenseDetails details = read.getLicense();
        assertEquals(LicenseType.CPU, details.getLicenseType());
        assertEquals(4, details.getConnectionLimit());
        assertEquals("L-1", details.getLicenseName());
        assertEquals(8, details.getCpuFrom());
        assertEquals(10, details.getCpuTo());

        // The two-argument LicenseDetails leaves the name and the CPU range unset, and the
        // assertions check that these nulls survive the round trip.
        final LicenseDetails trial = ((JoinLicenseCheckRequest) roundTrip(
                new JoinLicenseCheckRequest(new LicenseDetails(LicenseType.TRIAL, 2)))).getLicense();
        assertEquals(LicenseType.TRIAL, trial.getLicenseType());
        assertNull(trial.getLicenseName());
        assertNull(trial.getCpuFrom());

        // A refused CheckResult checks that the false flag and the reason text are carried over
        // together.
        final CheckResult refused = (CheckResult) roundTrip(new CheckResult(false, "limit"));
        assertEquals(false, refused.isSuccess());
        assertEquals("limit", refused.getReason());
        // For an enum, assertEquals compares with equals, which is identity, so the read value
        // must resolve to the same Qos constant.
        assertEquals(Qos.EXACTLY_ONCE, roundTrip(Qos.EXACTLY_ONCE));
    }

    @Test
    void a_stored_will_reads_back_equal() {
        // Every field of the will is set except the correlation data, which stays null so the
        // round trip is checked with a null byte array beside a non-null payload.
        final ConnectionData will = new ConnectionData("client-1", "a/b", Qos.AT_LEAST_ONCE, new byte[]{1, 2, 3},
                true, 5, 60, "reply/to", null, "text/plain", PayloadFormatIndicator.UTF_8,
                UserProperties2.of(ImmutableList.of(UserProperty.of("k", "v"))));

        final ConnectionData read = (ConnectionData) roundTrip(will);

        assertEquals("client-1", read.getClientId());
        assertEquals("a/b", read.getTopic());
        assertEquals(Qos.AT_LEAST_ONCE, read.getQos());
        // Arrays compare by identity, so the payload is checked element by element with
        // assertArrayEquals.
        assertArrayEquals(new byte[]{1, 2, 3}, read.getPayload());
        assertTrue(read.isRetain());
        assertEquals(5, read.getDelayInterval());
        assertEquals(60, read.getMessageExpiryInterval());
        assertEquals("reply/to", read.getResponseTopic());
        assertNull(read.getCorrelationData());
        assertEquals("text/plain", read.getContentType());
        assertEquals(PayloadFormatIndicator.UTF_8, read.getPayloadFormatIndicator());
        // The properties are compared as a whole against the original object, so this depends on
        // how the UserProperties2 type defines equality.
        assertEquals(will.getProperties(), read.getProperties());
    }

    @Test
    void a_vector_clock_reads_back_equal() {
        // The clock holds one small counter and one large counter, 3 and 70000, so the codec has
        // to carry values of very different sizes.
        final ClientRef clock = new ClientRef(Map.of("node-a", 3L, "node-b", 70000L));
        // PropertyCodecs writes straight into a Kryo Output and reads from an Input without any
        // Kryo instance, so only the codec's own byte layout is tested here.
        final PropertyCodecs codec = new PropertyCodecs();
        final Output output = new Output(64, -1);
        codec.writeClientRef(clock, output);

        // The read clock is compared with ClientRef's equals against the clock that was written.
        assertEquals(clock, codec.readClientRef(new Input(output.toBytes())));
    }

    @Test
    void a_queue_read_replication_of_a_one_letter_shared_group_reads_back_with_its_group() throws Exception {
        // The shared group is a single character outside ASCII, so its length is 1 counted in
        // characters but 2 counted in UTF-8 bytes; reading it back whole shows the two lengths are
        // not confused.
        final byte[] sent = clusterNode().serialize(new QueueReadNewReplicationRequest("client-1", true,
                ImmutableIntArray.of(1), ImmutableList.of("a/b"), ImmutableList.of("a/#"), new ClientRef(), "\u00fc"));

        // deserializeAs runs on a second serializer built from a fresh injector and is told the
        // expected class.
        assertEquals("\u00fc", clusterNode().deserializeAs(sent, QueueReadNewReplicationRequest.class).getSharedGroup());
    }

    @Test
    void a_client_detail_answer_with_session_attributes_and_no_will_keeps_its_attributes() {
        final VersionedAttribute attribute = new VersionedAttribute("color", new byte[]{7}, 3L);
        // The answer carries client details, a null will and a set holding one versioned
        // attribute, so it checks that a null in the middle does not shift the fields after it.
        final ConnectionResult read = (ConnectionResult) roundTrip(new ConnectionResult(true,
                new ConnectionDetails(false, "client-1", "node-1", 60, 0, 0, 0, ImmutableSet.of(), null, 0, false, null, false),
                null, ImmutableSet.of(attribute)));

        assertNull(read.getWill());
        // The attribute set comes back through getSubscriptions and must equal the one that was
        // sent.
        assertEquals(ImmutableSet.of(attribute), read.getSubscriptions());
    }

    /**
     * Nested class that only the last test uses to provoke a refusal; its single field gives Kryo
     * something to write.
     */
    static class Unregistered {
        int value = 1;
    }

    @Test
    void a_join_request_sent_through_the_kryo_catalogue_reads_back_on_another_node() throws Exception {
        // A join request written by one cluster serializer must be readable by a serializer from a
        // separate injector.
        final byte[] sent = clusterNode().serialize(new AllowJoinRequest("node-2"));

        assertEquals("node-2", clusterNode().deserializeAs(sent, AllowJoinRequest.class).getNodeId());
    }

    @Test
    void the_kryo_catalogue_refuses_an_unregistered_class() {
        // serialize must throw IllegalArgumentException for a class the catalogue does not know.
        final IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> clusterNode().serialize(new Unregistered()));
        // The message must contain the fully qualified class name, and it is passed as the failure
        // text so that a mismatch shows what was actually thrown.
        assertTrue(refused.getMessage().contains(Unregistered.class.getName()), refused.getMessage());
    }
}
