/*
 * Serializes a StringPair as its first string then its second, and decode reads them back in that
 * order into a new StringPair. write and read only cast and delegate.
 */
package kryo.serializers;

import common.StringPair;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class StringPairSerializer extends Serializer {

    public void encode(@NotNull Kryo kryo, @NotNull Output output, @NotNull StringPair object) {
        // The order is the format: reordering these writes without also reordering the reads in
        // decode would swap first and second on the way back.
        output.writeString(object.getFirst());
        output.writeString(object.getSecond());
    }

    @NotNull
    public StringPair decode(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<StringPair> type) {
        final String first = input.readString();
        final String second = input.readString();
        return new StringPair(first, second);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        encode(kryo, output, (StringPair) object);
    }
}
