/*
 * Kryo serializer for ClientSessionPutAllRequest44. The sessions collection is the only thing
 * written, and it carries its class tag.
 */
package codec.entry;

import session.request.ClientSessionPutAllRequest44;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

public class SetWrapperSerializer extends Serializer {

    public void write(Kryo kryo, Output output, Object object) {
        encode(kryo, output, (ClientSessionPutAllRequest44) object);
    }

    public Object read(Kryo kryo, Input input, Class aClass) {
        return decode(kryo, input, aClass);
    }

    public ClientSessionPutAllRequest44 decode(Kryo kryo, Input input, Class<ClientSessionPutAllRequest44> aClass) {
        // readClassAndObject rebuilds whatever class was tagged, so it must be an ImmutableSet for
        // this cast to succeed. A tagged null returns null.
        ImmutableSet records = (ImmutableSet) kryo.readClassAndObject(input);
        return new ClientSessionPutAllRequest44(records);
    }

    public void encode(Kryo kryo, Output output, ClientSessionPutAllRequest44 record) {
        kryo.writeClassAndObject(output, record.getSessions());
    }
}
