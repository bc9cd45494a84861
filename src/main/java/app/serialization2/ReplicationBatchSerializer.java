/*
 * Serializes a batched attribute replication request by handing its request list to Kryo together
 * with its class tag, and on read casts the decoded object back to an ImmutableList of replication
 * requests.
 */
package app.serialization2;

import attribute.AttributeReplicationBatchedRequest;
import attribute.AttributeReplicationRequest;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

public class ReplicationBatchSerializer extends Serializer<AttributeReplicationBatchedRequest> {


    @Override
    public void write(Kryo kryo, Output output, AttributeReplicationBatchedRequest object) {

        // writeClassAndObject records the concrete list class alongside the elements, which is why
        // read can call readClassAndObject without naming a type.
        kryo.writeClassAndObject(output, object.getRequests());
    }

    @Override
    public AttributeReplicationBatchedRequest read(Kryo kryo, Input input, Class<AttributeReplicationBatchedRequest> type) {

        ImmutableList<AttributeReplicationRequest> value =
                (ImmutableList<AttributeReplicationRequest>) kryo.readClassAndObject(input);

        return new AttributeReplicationBatchedRequest(value);

    }
}
