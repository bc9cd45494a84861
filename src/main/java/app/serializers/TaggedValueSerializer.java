/*
 * Kryo serializer for BackupResult that stores one long, one int code and one string, and rebuilds
 * the object from those three values, read in the same order. The typed methods hold the layout,
 * and the overridden read and write only cast and forward.
 */
package app.serializers;

import backup2.BackupErrorMessage;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.backup3.BackupResult;

public class TaggedValueSerializer extends Serializer {

    public void writeTaggedValue(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final BackupResult object) {
        // The order is size, state code, node id. readTaggedValue must follow it exactly.
        output.writeLong(object.getSize());
        // The state goes out as its numeric code rather than its name or ordinal, so reading
        // depends on fromCode recognising the same codes.
        output.writeInt(object.getState().getCode());
        output.writeString(object.getNodeId());
    }

    @NotNull
    public BackupResult readTaggedValue(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<BackupResult> type) {
        final long timestamp = input.readLong();
        // The int written from getState().getCode() is decoded here with
        // BackupErrorMessage.fromCode and passed to the constructor together with the long and the
        // string.
        final BackupErrorMessage errorMessage = BackupErrorMessage.fromCode(input.readInt());
        final String message = input.readString();

        return new BackupResult(errorMessage,
                timestamp,
                message);
    }

    @Override
    @NotNull
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readTaggedValue(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        writeTaggedValue(kryo, output, (BackupResult) object);
    }
}
