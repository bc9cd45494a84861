/*
 * Writes a ConnectionDetails to a Kryo stream as a fixed sequence of primitives, strings, a
 * subscription set stored with its class and an optional payload, and rebuilds it by passing the
 * values positionally to the constructor; read and write delegate to the typed methods. Decoding
 * depends only on position, so every change to one side must be mirrored on the other.
 */
package app.serial.model;

import app.client.Subscription;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

import clients.ConnectionDetails;

public class RecordSerializer extends Serializer {

    public void encodeRecord(Kryo kryo, Output output, ConnectionDetails connectionDetails) {
        output.writeBoolean(connectionDetails.getCleanStart());
        output.writeString(connectionDetails.getClientId());
        output.writeString(connectionDetails.getUsername());
        output.writeLong(connectionDetails.getSessionExpiry());
        output.writeLong(connectionDetails.getMessageExpiry());
        output.writeLong(connectionDetails.getWillDelay());
        output.writeLong(connectionDetails.getKeepAlive());
        // Stored with its class so the reader can rebuild the set without naming its type; Kryo
        // also allows null here.
        kryo.writeClassAndObject(output, connectionDetails.getSubscriptions());
        output.writeString(connectionDetails.getReason());
        output.writeInt(connectionDetails.getProtocolVersion());
        output.writeBoolean(connectionDetails.isRetainAvailable());

        // A presence flag, then a four-byte length and the bytes, lets a null payload round-trip
        // as null and an empty one as an empty array.
        output.writeBoolean(connectionDetails.getPayload() != null);
        if (connectionDetails.getPayload() != null) {
            output.writeInt(connectionDetails.getPayload().length);
            output.writeBytes(connectionDetails.getPayload());
        }

        output.writeBoolean(connectionDetails.isAuthenticated());
    }

    public ConnectionDetails decodeRecord(Kryo kryo, Input input, Class<ConnectionDetails> type) {
        // Each value is tied to its writer only by position: the first read is the clean-start
        // flag, the third is the username, the last is the authenticated flag.
        boolean connectionDetails = input.readBoolean();
        String clientId = input.readString();
        String clean = input.readString();
        long sessionExpiry = input.readLong();
        long messageExpiry = input.readLong();
        long retained = input.readLong();
        long keepAlive = input.readLong();
        ImmutableSet<Subscription> subscriptions = (ImmutableSet<Subscription>) kryo.readClassAndObject(input);
        String topics = input.readString();
        int result = input.readInt();
        boolean property = input.readBoolean();

        byte[] payload = null;
        boolean hasPayload = input.readBoolean();
        if (hasPayload) {
            payload = input.readBytes(input.readInt());
        }

        boolean hasBlob = input.readBoolean();
        return new ConnectionDetails(connectionDetails, clientId, clean, sessionExpiry, messageExpiry, retained,
                keepAlive, subscriptions, topics, result, property, payload, hasBlob);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decodeRecord(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encodeRecord(kryo, output, (ConnectionDetails) object);
    }
}
