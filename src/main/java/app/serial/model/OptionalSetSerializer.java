/*
 * Turns a ConnectionResult into a Kryo stream and back: connection details with their class, a
 * permitted flag, an optional will and an optional subscription set written through a shared
 * ImmutableSetSerializer. When the permitted flag is false the decoder stops there and returns a
 * plain denied result. read and write only cast and delegate to the typed methods.
 */
package app.serial.model;

import attributestore.VersionedAttribute;
import codec.ImmutableSetSerializer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.runtime.ClassRegistry;
import clients.ConnectionDetails;
import clients.ConnectionResult;
import config2.ConnectionRegistry;
import session.SessionRef;

/**
 * Kryo serializer for ConnectionResult. The will is optional and flagged; the subscription section
 * is optional and detected by remaining input, so it must stay at the end of the record.
 */
public class OptionalSetSerializer extends Serializer {

    /**
     * One static instance is shared by every OptionalSetSerializer, both for writing and for
     * reading the set.
     */
    private static final ImmutableSetSerializer elementSerializer = new ImmutableSetSerializer();

    public void encodeOptionalSet(@NotNull Kryo kryo, @NotNull Output output, @NotNull ConnectionResult result) {
        kryo.writeClassAndObject(output, result.getDetails());
        output.writeBoolean(result.isPermitted());
        // A flag tells the reader whether a will follows, as subscriptions may follow without one.
        output.writeBoolean(result.getWill() != null);
        if (result.getWill() != null) {
            output.writeLong(result.getWill().getExpiryInterval());
            // The enum constant's name is stored and read back with valueOf, which throws
            // IllegalArgumentException for a name no constant has, so renaming a constant breaks
            // stored records.
            output.writeString(result.getWill().getConnection().name());
        }
        // An empty set writes nothing at all; the reader's canReadInt check then finds no further
        // data and builds an empty set.
        if (!result.getSubscriptions().isEmpty()) {
            kryo.writeObject(output, result.getSubscriptions(), elementSerializer);
        }
    }

    @NotNull
    public ConnectionResult decodeOptionalSet(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<ConnectionResult> type) {
        ConnectionDetails details = (ConnectionDetails) kryo.readClassAndObject(input);
        boolean permitted = input.readBoolean();
        if (!permitted) {
            // The details read above are not passed on; a denied result carries only the false
            // flag.
            return new ConnectionResult(false);
        } else {
            SessionRef will = null;
            if (input.readBoolean()) {
                long interval = input.readLong();
                String addr = input.readString();
                will = new SessionRef(interval, ConnectionRegistry.ConnectionEntry.valueOf(addr));
            }
            ImmutableSet.Builder<VersionedAttribute> builder = new ImmutableSet.Builder<>();
            if (input.canReadInt()) {
                builder.addAll((ImmutableSet) kryo.readObject(input, ClassRegistry.getSetClass(), elementSerializer));
            }
            return new ConnectionResult(true, details, will, builder.build());
        }
    }

    @Override
    @NotNull public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return decodeOptionalSet(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        encodeOptionalSet(kryo, output, (ConnectionResult)  object);
    }
}
