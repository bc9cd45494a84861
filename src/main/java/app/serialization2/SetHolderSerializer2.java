/*
 * Converts a SessionsExistRequest to and from Kryo by handing its set of client ids to Kryo with
 * the set's class recorded, so readValue gets back the same concrete set type.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import session.request.SessionsExistRequest;

import java.util.Set;

public class SetHolderSerializer2 extends Serializer<SessionsExistRequest> {
    public void writeValue(Kryo kryo, Output output, SessionsExistRequest object) {
        kryo.writeClassAndObject(output, object.getClientIds());
    }

    public SessionsExistRequest readValue(Kryo kryo, Input input, Class<SessionsExistRequest> type) {
        // The cast to Set<String> is unchecked. The reading Kryo must know the recorded set class,
        // and a written null comes back as null.
        Set<String> clientIds = (Set<String>) kryo.readClassAndObject(input);
        return new SessionsExistRequest(clientIds);
    }

    @Override
    public SessionsExistRequest read(Kryo kryo, Input input, Class<SessionsExistRequest> type) {
        return readValue(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, SessionsExistRequest object) {
        writeValue(kryo, output, object);
    }
}
