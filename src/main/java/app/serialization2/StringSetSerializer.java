/*
 * Serializes a ClientSessionPutAllRequest by writing its set of replication requests with a class
 * tag, so each element goes through its own registered serializer, and casts the decoded object
 * back to an ImmutableSet on read.
 */
package app.serialization2;

import session.request.ClientSessionReplicationRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import session.request.ClientSessionPutAllRequest;

public class StringSetSerializer extends Serializer<ClientSessionPutAllRequest> {
    @Override
    public void write(Kryo kryo, Output output, ClientSessionPutAllRequest object) {
        kryo.writeClassAndObject(output, object.getSessions());
    }

    @Override
    public ClientSessionPutAllRequest read(Kryo kryo, Input input, Class<ClientSessionPutAllRequest> type) {

        ImmutableSet<ClientSessionReplicationRequest> value =
                (ImmutableSet<ClientSessionReplicationRequest>) kryo.readClassAndObject(input);

        return new ClientSessionPutAllRequest(value);
    }
}
