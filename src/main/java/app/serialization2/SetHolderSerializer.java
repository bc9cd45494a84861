/*
 * Stores the whole subscription set of a replicate-all request together with its class and
 * rebuilds the request from it. Each element is written by whatever serializer Kryo has registered
 * for that element's class. write and read only forward to encode and decode.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import subscription.ClientSessionSubscriptionReplicationRequest;
import subscription.ClientSessionSubscriptionReplicateAllRequest;

public class SetHolderSerializer extends Serializer<ClientSessionSubscriptionReplicateAllRequest> {

    public SetHolderSerializer() {
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ClientSessionSubscriptionReplicateAllRequest object) {

        encode(kryo, output, object);


    }


    public void encode(final Kryo kryo, final Output output, final ClientSessionSubscriptionReplicateAllRequest object) {

        // Recording the class lets decode read the set with no type hint; the same Kryo
        // registrations must exist on the reading side.
        kryo.writeClassAndObject(output, object.getSubscriptions());
    }

    @Override
    public ClientSessionSubscriptionReplicateAllRequest read(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionReplicateAllRequest> type) {

        return decode(kryo, input, type);

    }


    public ClientSessionSubscriptionReplicateAllRequest decode(final Kryo kryo, final Input input, final Class<ClientSessionSubscriptionReplicateAllRequest> type) {

        // Only an ImmutableSet passes this cast; element types are not checked, so a set holding
        // other objects shows up only when an element is used.
        final ImmutableSet<ClientSessionSubscriptionReplicationRequest> subscriptions = (ImmutableSet<ClientSessionSubscriptionReplicationRequest>) kryo.readClassAndObject(input);
        return new ClientSessionSubscriptionReplicateAllRequest(subscriptions);

    }

}
