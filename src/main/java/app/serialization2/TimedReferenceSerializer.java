/*
 * Encodes an AttributeReplicationRequest as its KeyedItemBundle, a fixed-width timestamp and its
 * client reference, each object written without a class tag through Kryo's registered serializers,
 * and reads the three back in order to rebuild the request.
 */
package app.serialization2;

import attribute.AttributeReplicationRequest;
import attributestore.KeyedItemBundle;
import client.ClientRef;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class TimedReferenceSerializer extends Serializer<AttributeReplicationRequest> {

    @Override
    public void write(Kryo kryo, Output output, AttributeReplicationRequest object) {
        kryo.writeObject(output, object.getReplicationRequest());
        output.writeLong(object.getTimestamp());
        // Unlike the session replication request, the client reference here has no null marker, so
        // read always expects one.
        kryo.writeObject(output, object.getClientRef());

    }

    @Override
    public AttributeReplicationRequest read(Kryo kryo, Input input, Class<AttributeReplicationRequest> type) {

        KeyedItemBundle value = kryo.readObject(input, KeyedItemBundle.class);
        long timestamp = input.readLong();
        ClientRef clientRef = kryo.readObject(input, ClientRef.class);
       return new AttributeReplicationRequest(value, timestamp, clientRef);

    }
}
