/*
 * Kryo serializer for ClientSessionPutAllRequestV43. Its whole wire form is its sessions
 * collection, written with a class tag.
 */
package codec.entry;

import replication.clientsession.ClientSessionPutAllRequestV43;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

public class NameSetSerializer extends Serializer {

    public void write(Kryo kryo, Output output, Object object) {
        encode(kryo, output, (ClientSessionPutAllRequestV43) object);
    }

    public Object read(Kryo kryo, Input input, Class aClass) {
        return decode(kryo, input, aClass);
    }

    public ClientSessionPutAllRequestV43 decode(Kryo kryo, Input input, Class<ClientSessionPutAllRequestV43> aClass) {
        // The class tag picks the concrete type on read. Anything other than an ImmutableSet fails
        // this cast with ClassCastException, and a null written by encode comes back as null.
        ImmutableSet set = (ImmutableSet) kryo.readClassAndObject(input);
        return new ClientSessionPutAllRequestV43(set);
    }

    public void encode(Kryo kryo, Output output, ClientSessionPutAllRequestV43 record) {
        kryo.writeClassAndObject(output, record.getSessions());
    }
}
