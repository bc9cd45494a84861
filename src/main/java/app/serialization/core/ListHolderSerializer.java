/*
 * Kryo writes the list's class ahead of its contents, so read can rebuild the request without
 * knowing the concrete list type beforehand. The decoded list is wrapped in a new
 * SeltaZaBroadcastRequest.
 */
package app.serialization.core;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

import seltaza.SeltaZaBroadcastRequest;

/**
 * Round-trips a SeltaZaBroadcastRequest as its chunk list alone. read must take fields in
 * the same order that write puts them.
 */
public class ListHolderSerializer extends Serializer {

    public void writeListHolder(Kryo kryo, Output output, SeltaZaBroadcastRequest object) {
        ImmutableList immutableList = object.getChunks();
        kryo.writeClassAndObject(output, immutableList);
    }

    @SuppressWarnings("unchecked")
    public SeltaZaBroadcastRequest readListHolder(Kryo kryo, Input input, Class<SeltaZaBroadcastRequest> type) {
        // The raw cast accepts only an ImmutableList. Any other non-null stored object throws
        // ClassCastException here, and a list written as null reads back as null.
        ImmutableList list = (ImmutableList) kryo.readClassAndObject(input);
        return new SeltaZaBroadcastRequest(list);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class aClass) {
        return readListHolder(kryo, input, aClass);
    }

    @Override
    public void write(Kryo kryo, Output output, Object o) {
        writeListHolder(kryo, output, (SeltaZaBroadcastRequest) o);
    }

}
