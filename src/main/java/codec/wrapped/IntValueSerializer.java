/*
 * Kryo serializer for SupervisionBroadcastRequest that stores only the supervision id as an int
 * and rebuilds the request from it.
 */
package codec.wrapped;

import app.supervision.SupervisionBroadcastRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * Serializer for SupervisionBroadcastRequest
 */
public class IntValueSerializer extends Serializer<SupervisionBroadcastRequest> {

    @Override
    public void write(final Kryo kryo,
                      final Output output,
                      final SupervisionBroadcastRequest entity) {
        // writeInt always takes four bytes, whatever the id, and read must use the matching
        // readInt to consume them.
        output.writeInt(entity.getSupervisionId());
    }

    @Override
    public SupervisionBroadcastRequest read(final Kryo kryo,
                                      final Input input,
                                      final Class<SupervisionBroadcastRequest> type) {
        final int id = input.readInt();
        return new SupervisionBroadcastRequest(id);
    }
}
