package codec.kryo.topic;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

import codec.ImmutableListSerializer;

import subscription.ClientSessionSubscriptionList;

public class ListHolderSerializer extends Serializer {

    /**
     * The list is written and read with this instance, so encode and decode use the same
     * serializer.
     */
    private final ImmutableListSerializer listSerializer = new ImmutableListSerializer();

    public void encode(Kryo kryo, Output output, ClientSessionSubscriptionList listHolder) {
        // No class id is written, only a null marker and the list, so decode must pass the same
        // list serializer.
        kryo.writeObjectOrNull(output, listHolder.getSubscriptions(), listSerializer);
    }

    public ClientSessionSubscriptionList decode(Kryo kryo, Input input, Class<ClientSessionSubscriptionList> aClass) {

        // readClassAndObject would have read the class id and then the class data

        // readObjectOrNull assumes that the instance is of the supplied class and will call `read` on the same class,
        // unlike readClassAndObject which reads the class id first with Kryo,
        // then reads the class data with the serializer for that type
        ImmutableList subs = kryo.readObjectOrNull(input, ImmutableList.class, listSerializer);
        // subs is null here when a null list was written.
        return new ClientSessionSubscriptionList(subs);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encode(kryo, output, (ClientSessionSubscriptionList) object);
    }
}
