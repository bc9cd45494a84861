/*
 * Encodes a SubscriptionEntry as a one-byte type tag, then the message body written by the codec
 * that matches the tag, then the subscription id, the retain-handling flag and a trailing length.
 * writeQueueEntry picks the tag from the message's runtime class, and readQueueEntry switches on
 * the same tag to pick the decoder, so each tag constant must stay paired with its codec.
 * SubscriptionStateCodec uses this codec for every element of its subscription list, through read2
 * and write2.
 */
package app.serialization;

import codec.Codec;
import codec2.MessagePacketSerializer;
import codec2.PublishPacketSerializer;
import codec2.PublishSerializer;
import clientqueue.SubscriptionEntry;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import message.Message2;
import publish.PublishMessage;
import message.PublishPacket2;
import pubrel.MessageWrapper;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ClientQueueEntryCodec implements Codec {

    /**
     * These tag values are stored in the stream, so renumbering them makes earlier bytes decode
     * with the wrong codec.
     */
    public static final byte TYPE_TOPIC = 0;
    public static final byte TYPE_SHARED_TOPIC = 1;
    public static final byte TYPE_SHARED = 2;

    private final @NotNull MessagePacketSerializer topicCodec;
    private final @NotNull PublishSerializer sharedTopicCodec;
    private final @NotNull PublishPacketSerializer sharedCodec;

    @Inject
    public ClientQueueEntryCodec(
            final @NotNull MessagePacketSerializer topicCodec,
            final @NotNull PublishSerializer sharedTopicCodec,
            final @NotNull PublishPacketSerializer sharedCodec) {
        this.topicCodec = topicCodec;
        this.sharedTopicCodec = sharedTopicCodec;
        this.sharedCodec = sharedCodec;
    }

    public void writeQueueEntry(final @NotNull SubscriptionEntry queueEntry, final @NotNull Output output) {
        Message2 clientQueueEntryValue = queueEntry.getMessage();

        // The instanceof checks run in order, so the first type that matches decides the tag. Any
        // other message class ends in an exception before a single byte is written.
        if (clientQueueEntryValue instanceof PublishMessage) {
            output.writeByte(TYPE_TOPIC);
            topicCodec.writeMessagePacket((PublishMessage) clientQueueEntryValue, output);
        } else if (clientQueueEntryValue instanceof MessageWrapper) {
            output.writeByte(TYPE_SHARED_TOPIC);
            sharedTopicCodec.writePublish((MessageWrapper) clientQueueEntryValue, output);
        } else if (clientQueueEntryValue instanceof PublishPacket2) {
            output.writeByte(TYPE_SHARED);
            sharedCodec.writePublishPacket((PublishPacket2) clientQueueEntryValue, output);
        } else {
            throw new IllegalStateException("clientQueueEntryValue is not expected to be of type " + clientQueueEntryValue.getClass());
        }
        // Example: a PublishMessage entry with subscription id "s" and retain handling on gives
        // tag 0, the topic codec's bytes, the string "s", a true byte, and then a single zero byte
        // for the trailing length.
        output.writeString(queueEntry.getSubscriptionId());
        output.writeBoolean(queueEntry.isRetainHandling());
        output.writeVarInt(0, true);
    }

    public @NotNull SubscriptionEntry readQueueEntry(final @NotNull Input input) {
        Message2 message;

        var indicator = input.readByte();
        switch (indicator) {
            case TYPE_TOPIC:
                message = topicCodec.readMessagePacket(input);
                break;
            case TYPE_SHARED_TOPIC:
                message = sharedTopicCodec.readPublish(input);
                break;
            case TYPE_SHARED:
                message = sharedCodec.readPublishPacket(input);
                break;
            default:
                throw new IllegalStateException("clientQueueEntryValue indicator is not expected to be " + indicator);
        }

        String subscriptionId = input.readString();
        boolean retainHandling = input.readBoolean();
        // The trailing length says how many extra bytes follow. The writer always puts 0, so
        // nothing is skipped, but a larger value would be passed over rather than misread.
        input.skip(input.readVarInt(true));
        return new SubscriptionEntry(message, subscriptionId, retainHandling);
    }


    @Override
    public @NotNull Object read2(final @NotNull Input input) {
        return readQueueEntry(input);
    }

    @Override
    public void write2(final @NotNull Object object, final @NotNull Output output) {
        writeQueueEntry((SubscriptionEntry) object, output);
    }
}
