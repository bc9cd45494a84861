package codec2;

import app.userproperties.UserProperty;
import codec.Codec;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Element codec for the user property lists of the packet codecs: the name, then the value.
 */
@Singleton
public class ClientIdCodec implements Codec<UserProperty> {

    @Inject
    public ClientIdCodec() {
    }

    @Override
    public void write2(final @NotNull UserProperty property, final @NotNull Output output) {
        output.writeString(property.getName());
        output.writeString(property.getValue());
    }

    @Override
    public @NotNull UserProperty read2(final @NotNull Input input) {
        final String name = input.readString();
        final String value = input.readString();
        return UserProperty.of(name, value);
    }
}
