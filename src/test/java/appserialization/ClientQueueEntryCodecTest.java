/*
 * Round-trip tests for the codec that turns client queue entries into bytes and back. A publish
 * entry with every field set to a non-default value is written and read back, and each field is
 * compared along with the subscription id and the retain-handling flag. A stream whose first byte
 * is an unknown tag must be refused with an error that names the tag.
 */
package appserialization;

import app.serialization.ClientQueueEntryCodec;
import clientqueue.SubscriptionEntry;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.primitives.ImmutableIntArray;
import com.google.inject.Guice;
import message.PublishPacket2;
import org.junit.jupiter.api.Test;
import publish.PublishMessage;
import publish.PublishMessageBuilder;
import qos.Qos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Client queue entries as the queue persistence keeps them as bytes (ClientQueueEntryCodec, built
 * by Guice as the program builds it).
 */
class ClientQueueEntryCodecTest {

    /**
     * Guice with no modules builds the codec and its dependencies through just-in-time bindings.
     */
    private final ClientQueueEntryCodec codec = Guice.createInjector().getInstance(ClientQueueEntryCodec.class);

    private SubscriptionEntry roundTrip(final SubscriptionEntry entry) {
        final Output output = new Output(256, -1);
        codec.writeQueueEntry(entry, output);
        // Reads from a copy of only the bytes that were written.
        return codec.readQueueEntry(new Input(output.toBytes()));
    }

    @Test
    void a_queued_publish_packet_reads_back_with_the_fields_of_its_message() {
        // Each field gets a non-default value, so a field the codec drops would fail its
        // assertion.
        final PublishMessage message = new PublishMessageBuilder.PacketBuilder()
                .withTopic("a/b").withQos(Qos.AT_LEAST_ONCE).withPayload(new byte[]{1, 2}).withPacketId(7)
                .withDuplicateDelivery(true).withTimestamp(1234).withMessageExpiryInterval(60).withRetain(true)
                .withSubscriptionIdentifiers(ImmutableIntArray.of(3)).build();

        // a PublishPacket2 is a PublishMessage, so it is stored in the plain message form
        final SubscriptionEntry read = roundTrip(new SubscriptionEntry(new PublishPacket2(message), "sub-1", true));

        final PublishMessage stored = (PublishMessage) read.getMessage();
        assertEquals("a/b", stored.getTopic());
        assertEquals(Qos.AT_LEAST_ONCE, stored.getQoS());
        assertArrayEquals(new byte[]{1, 2}, stored.getPayload());
        assertEquals(7, stored.getPacketId());
        assertTrue(stored.isDuplicateDelivery());
        assertEquals(1234, stored.getTimestamp());
        assertEquals(60, stored.getMessageExpiryInterval());
        assertTrue(stored.isRetain());
        // no correlation data, as in most publishes
        assertNull(stored.getCorrelationData());
        assertEquals(ImmutableIntArray.of(3), stored.getSubscriptionIdentifiers());
        assertEquals("sub-1", read.getSubscriptionId());
        // The third constructor argument of the entry, true, comes back through isRetainHandling.
        assertTrue(read.isRetainHandling());
    }

    @Test
    void an_unknown_entry_tag_is_refused() {
        final Output output = new Output(16, -1);
        // A stream holding only the byte 9 where the entry tag is read. The test needs an
        // IllegalStateException, not an error from running out of input.
        output.writeByte(9);
        final IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> codec.readQueueEntry(new Input(output.toBytes())));
        // The tag value must appear in the message, and the message is also shown if the assertion
        // fails.
        assertTrue(refused.getMessage().contains("9"), refused.getMessage());
    }
}
