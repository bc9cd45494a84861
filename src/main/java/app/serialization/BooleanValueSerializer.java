/*
 * Encodes a BooleanValueHolder for Kryo as its single enabled flag and rebuilds a new holder from
 * that flag. write and read only forward to writeItem and readItem, which define the format.
 */
package app.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.BooleanValueHolder;

public class BooleanValueSerializer extends Serializer<BooleanValueHolder> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, final BooleanValueHolder object) {
        writeItem(kryo, output, object);
    }

    @Override
    public @NotNull BooleanValueHolder read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<BooleanValueHolder> type) {
        return readItem(kryo, input, type);
    }

    /**
     * The record is exactly one byte from writeBoolean, so readItem must read one boolean and
     * nothing more; the kryo argument is unused.
     */
    public void writeItem(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final BooleanValueHolder replaceAction) {
        //Enabled
        output.writeBoolean(replaceAction.isEnabled());

    }


    /**
     * The type argument is ignored; a new holder is built from the one boolean read.
     */
    public @NotNull BooleanValueHolder readItem(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<BooleanValueHolder> type) {

        //Enabled
        final boolean bol = input.readBoolean();

        return new BooleanValueHolder(bol);

    }
}
