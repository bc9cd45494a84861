/*
 * Writes a map as a varint entry count followed by each key and then its value through their
 * codecs, in the map's iteration order, and reads that layout back into an immutable map that
 * keeps the written order.
 */
package codec;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MapCodec {

    @Inject
    public MapCodec() {
    }

    public <K, V> void writeMap(@NotNull final Map<K, V> map, @NotNull final Codec<K> kCodec, @NotNull final Codec<V> vCodec, @NotNull Output out) {
        out.writeVarInt(map.size(), true);
        map.forEach((k, v) -> {
            kCodec.write2(k, out);
            vCodec.write2(v, out);
        });
    }

    @NotNull
    public <K, V> ImmutableMap<K, V> readMap(@NotNull final Codec<K> kCodec, @NotNull final Codec<V> vCodec, @NotNull final Input in) {
        final int size = in.readVarInt(true);
        if (size == 0) {
            return ImmutableMap.of();
        }
        final ImmutableMap.Builder<K, V> map = ImmutableMap.builder();
        for (int i = 0; i < size; i++) {
            final K k = kCodec.read2(in);
            final V v = vCodec.read2(in);
            // ImmutableMap rejects null keys or values, and build throws if the stream holds the
            // same key twice.
            map.put(k, v);
        }
        return map.build();
    }
}
