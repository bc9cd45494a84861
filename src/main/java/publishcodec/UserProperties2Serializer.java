/*
 * Encodes user properties as a count followed by each property, and decodes them by reading the
 * count and then that many properties into an immutable list.
 */
package publishcodec;

import app.mqtt.base.UserProperties2;
import app.userproperties.UserProperty;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import serialization.UserPropertySerializer;

/**
 * Kryo serializer for UserProperties2: the property count, then each property in
 * UserPropertySerializer's layout.
 */
public class UserProperties2Serializer extends Serializer<UserProperties2> {

    /**
     * Static, so one UserPropertySerializer is shared by every instance of this serializer.
     */
    private static final @NotNull UserPropertySerializer userPropertySerializer = new UserPropertySerializer();

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final UserProperties2 properties) {
        final ImmutableList<UserProperty> list = properties.asList();
        // The true flag writes the count as a variable-length int optimized for non-negative
        // values, so small counts take one byte; read must use readInt(true) to match.
        output.writeInt(list.size(), true);
        for (final UserProperty property : list) {
            userPropertySerializer.writeUserProperty(kryo, output, property);
        }
    }

    @Override
    public @NotNull UserProperties2 read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<UserProperties2> type) {
        final int size = input.readInt(true);
        // An empty list returns the shared EMPTY constant without building anything. For a count
        // of 2, the loop reads exactly two properties.
        if (size == 0) {
            return UserProperties2.EMPTY;
        }
        final ImmutableList.Builder<UserProperty> builder = ImmutableList.builder();
        for (int i = 0; i < size; i++) {
            builder.add(userPropertySerializer.readUserProperty(kryo, input, UserProperty.class));
        }
        return UserProperties2.of(builder.build());
    }
}
