/*
 * Kryo serializer that sends a Membership2.State as the four-byte int from getValue and rebuilds
 * it with fromValue. The untyped read and write overrides only cast and hand off to the typed
 * methods.
 */
package codec;

import membership.Membership2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class EnumSerializer extends Serializer {
    public EnumSerializer() {
    }

    public void writeEnum(final Kryo kryo, final Output output, final Membership2.State message) {
        output.writeInt(message.getValue());
    }

    public Membership2.State readEnum(final Kryo kryo, final Input input, final Class<Membership2.State> type) {
        final int nodeState = input.readInt();
        return Membership2.State.fromValue(nodeState);
    }

    @Override
    public Object read(final Kryo kryo, final Input input, final Class type) {
        return readEnum(kryo, input, type);
    }

    @Override
    public void write(final Kryo kryo, final Output output, final Object o) {
        // The cast throws ClassCastException if this serializer is registered for any type other
        // than Membership2.State.
        writeEnum(kryo, output, (Membership2.State) o);
    }
}
