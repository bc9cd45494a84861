/*
 * Stores a SharedMessagesRequest as the shared name, an eight-byte offset, a four-byte count and a
 * trailing length. These are read back in the same order into a new request. The Kryo overrides
 * cast and delegate to writeToken and readToken.
 */
package app.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.SharedMessagesRequest;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TokenSerializer extends Serializer {

    @Inject
    public TokenSerializer() {
    }

    public void writeToken(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull SharedMessagesRequest token) {
        output.writeString(token.getSharedName());
        output.writeLong(token.getOffset());
        output.writeInt(token.getCount());
        // Example: shared name "g", offset 5 and count 10 give the string "g", eight bytes for 5,
        // four bytes for 10, and a single 0 byte for the trailing length.
        output.writeVarInt(0, true);
    }

    public @NotNull SharedMessagesRequest readToken(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<SharedMessagesRequest> token) {
        var sharedName = input.readString();
        var offset = input.readLong();
        var count = input.readInt();
        input.skip(input.readVarInt(true));
        return new SharedMessagesRequest(sharedName, offset, count);
    }

    @Override
    public @NotNull Object read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class type) {
        return readToken(kryo, input, type);
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object object) {
        writeToken(kryo, output, (SharedMessagesRequest) object);
    }
}
