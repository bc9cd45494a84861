/*
 * Stores a list of key/value string pairs as two Kryo objects, the keys list first and then a map
 * from list index to value. readItems expects the caller to have already read that keys list and
 * to pass it in, so only the value map is read here.
 */
package app.runtime;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import common.StringPair;

public class ItemListSerializer {
	public static void writeItems(@NotNull final ImmutableList<StringPair> items, @NotNull final Kryo kryo, @NotNull final Output output) {
        final ImmutableList.Builder<String> listBuilder = ImmutableList.builder();
        final ImmutableMap.Builder<Integer, String> mapBuilder = ImmutableMap.builder();
				
		for (int i = 0; i < items.size(); i++) {
			final StringPair item = items.get(i);
			listBuilder.add(item.getKey());
			// Null values are left out because Guava's immutable map rejects null values; their
			// absence at an index means null on reading.
			if (item.getValue() != null) {
				mapBuilder.put(i, item.getValue());
			}
		}
		
		kryo.writeClassAndObject(output, listBuilder.build());
		kryo.writeClassAndObject(output, mapBuilder.build());
	}
	
	@SuppressWarnings("unchecked")
	public static ImmutableList<StringPair> readItems(@NotNull final ImmutableList<String> keys, @NotNull final Kryo kryo, @NotNull final Input input) {
		final ImmutableList.Builder<StringPair> listBuilder = ImmutableList.builder();
		
		// With no further int-sized data in the input, the value map is treated as absent and
		// every value becomes null.
		if (input.canReadInt()) {
			final ImmutableMap<Integer, String> values = (ImmutableMap<Integer, String>) kryo.readClassAndObject(input);
			for (int i = 0; i < keys.size(); i++) {
				// For keys [a, b] written with map {0: "x"}, this builds (a, "x") and (b, null).
				listBuilder.add(new StringPair(keys.get(i), values.get(i)));
			}
			
			return listBuilder.build();
		}
		
		for (final String key : keys) {
			listBuilder.add(new StringPair(key, null));
		}

		return listBuilder.build();
	}
}
