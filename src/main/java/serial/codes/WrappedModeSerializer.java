/*
 * Kryo serializer for TriggerResult. Its wire form is one int holding the code of its
 * TriggerStatus. encode writes getStatus().getCode(), and decode turns the int back into a status
 * through TriggerStatus.fromCode before building a new TriggerResult.
 */
package serial.codes;

import dataexport.TriggerResult;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class WrappedModeSerializer extends Serializer {
    @Override
    public @NotNull Object read(final @NotNull Kryo kryo,
                                final @NotNull Input input,
                                final @NotNull Class aClass) {
        return decode(kryo, input, aClass);
    }

    public @NotNull TriggerResult decode(final @NotNull Kryo kryo,
                                                  final @NotNull Input input,
                                                  final @NotNull Class<TriggerResult> aClass) {
        final int code = input.readInt();
        // Because the status is stored as its code rather than its ordinal, reordering the enum's
        // constants does not change the bytes. Only getCode and fromCode must stay matched.
        final TriggerResult.TriggerStatus triggerStatus = TriggerResult.TriggerStatus.fromCode(code);
        return new TriggerResult(triggerStatus);
    }

    @Override
    public void write(final @NotNull Kryo kryo,
                      final @NotNull Output output,
                      final @NotNull Object o) {
        encode(kryo, output, (TriggerResult) o);
    }

    public void encode(final @NotNull Kryo kryo,
                       final @NotNull Output output,
                       final @NotNull TriggerResult mode) {
        // getStatus must return a non-null status, since its code is read directly.
        output.writeInt(mode.getStatus().getCode());
    }
}
