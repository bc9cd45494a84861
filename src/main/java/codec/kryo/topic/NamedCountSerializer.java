/*
 * Encodes a SharedSubscriptionKey for Kryo as its name and index, followed by an int count of
 * extra trailing bytes. Write and read cast and forward to encode and decode, and decode rebuilds
 * the key from the name and index.
 */
package codec.kryo.topic;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import cluster.sharedsubscription.SharedSubscriptionKey;

public class NamedCountSerializer extends Serializer {

    public NamedCountSerializer() {
    }

    public void encode(@NotNull Kryo kryo, @NotNull Output output, @NotNull SharedSubscriptionKey namedCount) {
        output.writeString(namedCount.getName());
        output.writeInt(namedCount.getIndex());

        output.writeInt(0); // length of trailing extra bytes (none written)
    }

    @NotNull
    public SharedSubscriptionKey decode(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<SharedSubscriptionKey> aClass) {
        String name = input.readString();
        int count = input.readInt();

        // skip trailing extra bytes, if any
        int unusedOffset = input.readInt();
        // Bytes counted by the trailing field are read and dropped, so a record carrying extra
        // data after the index still decodes. Encode writes 0, so its own records carry none, and
        // a zero or negative count skips nothing.
        if (unusedOffset > 0) {
            input.readBytes(unusedOffset);
        }

        return new SharedSubscriptionKey(
                name,
                count
        );
    }

    @NotNull
    @Override
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class clazz) {
        return decode(kryo, input, clazz);
    }


    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        encode(kryo, output, (SharedSubscriptionKey) object);
    }
}
