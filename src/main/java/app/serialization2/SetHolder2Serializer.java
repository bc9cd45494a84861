/*
 * Stores the segments set of a topic tree restore request together with its class and rebuilds the
 * request from the set read back; write and read only forward to encode and decode.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import app.topictree.RestoreTopicTreeRequest;

public class SetHolder2Serializer extends Serializer<RestoreTopicTreeRequest> {

    public SetHolder2Serializer() {
    }

    @Override
    public void write(final Kryo kryo, final Output output, final RestoreTopicTreeRequest object) {

        encode(kryo, output, object);


    }


    public void encode(final Kryo kryo, final Output output, final RestoreTopicTreeRequest object) {

        // writeClassAndObject records the runtime class first, so the reader needs no type hint,
        // and a null set is written as a null marker.
        kryo.writeClassAndObject(output, object.getSegments());
    }

    @Override
    public RestoreTopicTreeRequest read(final Kryo kryo, final Input input, final Class<RestoreTopicTreeRequest> type) {

        return decode(kryo, input, type);

    }


    public RestoreTopicTreeRequest decode(final Kryo kryo, final Input input, final Class<RestoreTopicTreeRequest> type) {

        // The cast is to raw ImmutableSet: any other recorded set class throws ClassCastException
        // here, and element types are not checked.
        final ImmutableSet segments = (ImmutableSet) kryo.readClassAndObject(input);
        return new RestoreTopicTreeRequest(segments);
    }

}
