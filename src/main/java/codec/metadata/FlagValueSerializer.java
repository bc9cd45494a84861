/*
 * Kryo serializer for CheckResult that writes the success flag as one boolean, followed by a
 * reason string that may be null, and reads both back in that order.
 */
package codec.metadata;

import cluster4.CheckResult;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Serializer for CheckResult
 */
public class FlagValueSerializer extends Serializer<CheckResult> {

    @Override
    public void write(@NotNull final Kryo kryo,
                      @NotNull final Output output,
                      @NotNull final CheckResult result) {
        output.writeBoolean(result.isSuccess());
        // writeObjectOrNull adds a null marker, so a missing reason comes back as null, and read
        // must use readObjectOrNull to consume the same marker.
        kryo.writeObjectOrNull(output, result.getReason(), String.class);
    }

    @Override
    @NotNull
    public CheckResult read(@NotNull final Kryo kryo,
                             @NotNull final Input input,
                             @NotNull final Class<CheckResult> type) {
        final boolean success = input.readBoolean();
        final String reason = kryo.readObjectOrNull(input, String.class);

        return new CheckResult(success, reason);
    }
}
