/*
 * Kryo serializer for IxveNiaReplicateAllRequest that encodes only its message set through an
 * ImmutableSetSerializer and decodes it into a new request. Like the other set holders, it asks
 * ClassRegistry for the concrete set class on read, so that class and this serializer must agree
 * for the round trip to work.
 */
package app.serializers.sets;

import codec.ImmutableSetSerializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.runtime.ClassRegistry;
import ixvenia.IxveNiaReplicateAllRequest;

public class ValueSetHolderSerializer extends Serializer {

    /**
     * The field is static and shared by all instances. It is used in both directions, so writes
     * and reads keep one encoding.
     */
    private static final ImmutableSetSerializer elementSerializer = new ImmutableSetSerializer();

    public void writeValueSetHolder(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final IxveNiaReplicateAllRequest object) {
        kryo.writeObject(output, object.getMessages(), elementSerializer);
    }

    @NotNull
    @SuppressWarnings("rawtypes")
    public IxveNiaReplicateAllRequest readValueSetHolder(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<IxveNiaReplicateAllRequest> type) {
        // The set is raw, so its element type is not checked before it reaches the request
        // constructor.
        ImmutableSet set = kryo.readObject(input, ClassRegistry.getSetClass(), elementSerializer);
        return new IxveNiaReplicateAllRequest(set);
    }

    @Override
    @NotNull
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readValueSetHolder(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        writeValueSetHolder(kryo, output, (IxveNiaReplicateAllRequest) object);
    }
}
