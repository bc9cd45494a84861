/*
 * Converts a ResultList to bytes for Kryo and back. Each element is a Message2 that the nested
 * ValueSerializer prefixes with a one-byte type tag and hands to the matching injected codec.
 * ListCodec writes the element sequence using that value codec. After the list comes a varint
 * count, which the reader reads and then skips that many bytes.
 */
package app.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import clientqueue.ResultList;
import codec.Codec;
import codec.ListCodec;
import codec2.MessagePacketSerializer;
import codec2.PublishSerializer;
import message.Message2;
import publish.PublishMessage;
import pubrel.MessageWrapper;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EntryListSerializer extends Serializer<clientqueue.ResultList> {

    @Singleton
    public static class ValueSerializer implements Codec {
        /**
         * Tag bytes written ahead of each element; writer and reader must agree, so renumbering
         * them breaks decoding of data already written.
         */
        public static final byte TYPE_ENTRY = 0;
        public static final byte TYPE_PUBREL = 1;
        @NotNull
        private final MessagePacketSerializer entryCodec;
        @NotNull
        private final PublishSerializer pubrelCodec;

        @Inject
        public ValueSerializer(@NotNull final MessagePacketSerializer entryCodec, @NotNull final PublishSerializer pubrelCodec) {
            this.entryCodec = entryCodec;
            this.pubrelCodec = pubrelCodec;
        }

        /**
         * The tag follows the runtime class: a PublishMessage becomes 0 plus the entry codec's
         * bytes, and a MessageWrapper becomes 1 plus the pubrel codec's bytes. Any other Message2
         * throws IllegalStateException before any byte is written.
         */
        public void writeValue(@NotNull final Message2 clientQueueEntryValue, @NotNull final Output output) {
            if (clientQueueEntryValue instanceof PublishMessage) {
                output.writeByte(TYPE_ENTRY);
                entryCodec.writeMessagePacket((PublishMessage)clientQueueEntryValue, output);
            } else if (clientQueueEntryValue instanceof MessageWrapper) {
                output.writeByte(TYPE_PUBREL);
                pubrelCodec.writePublish((MessageWrapper)clientQueueEntryValue, output);
            } else {
                throw new IllegalStateException("clientQueueEntryValue is not expected to be of type " + clientQueueEntryValue.getClass());
            }
        }

        @NotNull
        public Message2 readValue(@NotNull final Input input) {
            final byte indicator = input.readByte();
            final Message2 value;
            switch (indicator) {
                case TYPE_ENTRY:
                    value = entryCodec.readMessagePacket(input);
                    break;
                case TYPE_PUBREL:
                    value = pubrelCodec.readPublish(input);
                    break;
                default:
                    throw new IllegalStateException("clientQueueEntryValue indicator is not expected to be " + indicator);
            }
            return value;
        }

        @NotNull
        @Override
        public Object read2(@NotNull Input input) {
            return readValue(input);
        }

        @Override
        public void write2(@NotNull Object o, @NotNull Output output) {
            writeValue((Message2) o, output);
        }
    }

    @NotNull
    private final ListCodec listCodec;
    @NotNull
    private final ValueSerializer valueCodec;

    @Inject
    public EntryListSerializer(@NotNull final ListCodec listCodec, @NotNull final ValueSerializer valueCodec) {
        this.listCodec = listCodec;
        this.valueCodec = valueCodec;
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, final ResultList object) {
        writeList(kryo, output, object);
    }

    @Override
    public @NotNull ResultList read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<ResultList> type) {
        return readList(kryo, input, type);
    }

    /**
     * Writes the items with valueCodec as the element codec, then an unsigned varint of 0 as the
     * count readList expects after the list, so the reader skips nothing.
     */
    public void writeList(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final ResultList replaceAction) {
        listCodec.writeList(replaceAction.getItems(), valueCodec, output);

        output.writeVarInt(0,true);

    }

    public @NotNull ResultList readList(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<ResultList> type) {


        final ImmutableList packets = listCodec.readList(valueCodec, input);



        // Must follow the list: the count is read and that many bytes are skipped, zero for data
        // from writeList.
        final int overAllocated = input.readVarInt(true);
        input.skip(overAllocated);

        return new ResultList(packets);

    }
}
