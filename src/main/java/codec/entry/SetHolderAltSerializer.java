/*
 * Converts TelmeLinPutAllRequest to and from bytes. The set is handed to Kryo with a class tag, so
 * the concrete set class travels on the wire and write and read stay thin pass-throughs.
 */
package codec.entry;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import zalsafen.TelmeLinPutAllRequest;

/**
 * Kryo serializer for TelmeLinPutAllRequest. The request set is its only field.
 */
public class SetHolderAltSerializer extends Serializer {

    public void write(@NotNull Kryo kryo, Output output, Object object) {
        encode(kryo, output, (TelmeLinPutAllRequest) object);
    }

    @NotNull
    public Object read(@NotNull Kryo kryo, Input input, @NotNull Class aClass) {
        return decode(kryo, input, aClass);
    }

    @NotNull
    public TelmeLinPutAllRequest decode(@NotNull Kryo kryo, Input input, @NotNull Class<TelmeLinPutAllRequest> aClass) {
        // The tagged object is cast to ImmutableSet, so a set of any other class fails with
        // ClassCastException. A null written by writeClassAndObject is read back as null and
        // passed to the constructor.
        ImmutableSet records = (ImmutableSet) kryo.readClassAndObject(input);
        return new TelmeLinPutAllRequest(records);
    }

    public void encode( @NotNull Kryo kryo, Output output, TelmeLinPutAllRequest requests) {
        kryo.writeClassAndObject(output, requests.getRequests());
    }
}
