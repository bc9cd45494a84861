package codec2;

import app.userproperties.UserProperty;
import codec.Codec;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Element codec for the user property lists of the packet codecs: the name, then the value. Also
 * gives the REST form of an id (encode).
 */
@Singleton
public class ClientIdCodec implements Codec<UserProperty> {

    @Inject
    public ClientIdCodec() {
    }

    /**
     * The form in which an id stands in a REST path: URL-encoded as UTF-8.
     */
    public static @NotNull String encode(final @NotNull String id) {
        return URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20");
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
