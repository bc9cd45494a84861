/*
 * Writes a UserProperty as two strings, name then value, and reads them back in that order into a
 * new UserProperty. Besides Kryo calling read and write, the typed methods are also called
 * directly to store property lists, and then no class tag comes before the pair.
 */
package serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.userproperties.UserProperty;

public class UserPropertySerializer extends Serializer {
    public void writeUserProperty(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final UserProperty object) {
        // Kryo's writeString also accepts null, so a null name or value reads back as null.
        output.writeString(object.getName());
        output.writeString(object.getValue());
    }

    @NotNull
    public UserProperty readUserProperty(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<UserProperty> type) {
        final var name = input.readString();
        final var value = input.readString();

        return new UserProperty(name, value);
    }

    @Override
    @NotNull
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readUserProperty(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        writeUserProperty(kryo, output, (UserProperty) object);
    }
}
