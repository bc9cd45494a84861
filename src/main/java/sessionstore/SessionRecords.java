/*
 * Turns a client session and the metadata of its last change into the bytes stored under the
 * client id's key in an Xodus store, and turns those bytes back. key and clientId convert between
 * a client id and its key with StringBinding. value writes a versioned record with a
 * DataOutputStream and appends the connection data through a per-thread Kryo. read checks the
 * version, reads the same fields in the same order and rebuilds a Record. value and read must keep
 * the field order in step, and the Kryo part must stay last because read hands the rest of the
 * stream to Kryo.
 */
package sessionstore;

import codec2.TimestampSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import connection.ConnectionData;
import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.bindings.StringBinding;
import session.ClientInfo;
import session.ClientSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * The stored form of a client session: the session's clean start flag, connected node, expiry
 * and expiry override, with the time (ms) and sequence of its last change and whether it ended
 * by timeout, then the client's connection data (its will) as the program's ConnectionData
 * serializer writes it, or a null marker.
 */
final class SessionRecords {

    /**
     * First byte of every value; read rejects any other byte with an IllegalStateException, so a
     * change of layout needs a new number here.
     */
    private static final byte VERSION = 1;

    private static final @NotNull TimestampSerializer WILL = new TimestampSerializer();
    /**
     * Kryo instances are not thread-safe, so each thread gets its own; reference tracking is off,
     * so the connection data is written without back-references.
     */
    private static final @NotNull ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(() -> {
        final Kryo kryo = new Kryo();
        kryo.setReferences(false);
        return kryo;
    });

    private SessionRecords() {
    }

    static final class Record {
        final @NotNull ClientSession session;
        final long timestamp;
        final long sequence;
        final boolean endedByTimeout;

        Record(final @NotNull ClientSession session, final long timestamp, final long sequence, final boolean endedByTimeout) {
            this.session = session;
            this.timestamp = timestamp;
            this.sequence = sequence;
            this.endedByTimeout = endedByTimeout;
        }
    }

    /**
     * key and clientId are inverses: clientId(key(id)) gives id back.
     */
    static @NotNull ByteIterable key(final @NotNull String clientId) {
        return StringBinding.stringToEntry(clientId);
    }

    static @NotNull String clientId(final @NotNull ByteIterable key) {
        return StringBinding.entryToString(key);
    }

    /**
     * Example for connected node "node-1": 1 version + 1 clean start + 2+6 node name + 8 expiry +
     * 1 flag + 8 override + 8 timestamp + 8 sequence + 1 timeout flag = 44 bytes, then the Kryo
     * bytes. A node name over 65535 UTF-8 bytes makes writeUTF throw, which ends as an
     * UncheckedIOException.
     */
    static @NotNull ByteIterable value(final @NotNull ClientSession session, final long timestamp, final long sequence,
                                       final boolean endedByTimeout) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
        try (final DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(VERSION);
            out.writeBoolean(session.isCleanStart());
            out.writeUTF(session.getConnectedNode());
            out.writeLong(session.getSessionExpiryInterval());
            final Long override = session.getExpiryOverride();
            // The override slot is always 8 bytes (0 when absent), so the layout does not depend
            // on it; read always consumes the slot and uses it only when this flag is set.
            out.writeBoolean(override != null);
            out.writeLong(override != null ? override : 0L);
            out.writeLong(timestamp);
            out.writeLong(sequence);
            out.writeBoolean(endedByTimeout);
            final ClientInfo clientData = session.getClientData();
            // The buffer starts at 64 bytes and may grow without limit (-1); writeObjectOrNull
            // writes a null marker when the session has no client data.
            final Output will = new Output(64, -1);
            KRYO.get().writeObjectOrNull(will, clientData != null ? clientData.getConnectionData() : null, WILL);
            out.write(will.toBytes());
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ArrayByteIterable(bytes.toByteArray());
    }

    static @Nullable Record read(final @Nullable ByteIterable value) {
        if (value == null) {
            return null;
        }
        // getBytesUnsafe can hand back an array longer than the value, so only getLength() bytes
        // are taken.
        final byte[] raw = Arrays.copyOf(value.getBytesUnsafe(), value.getLength());
        try (final DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw))) {
            final byte version = in.readByte();
            if (version != VERSION) {
                throw new IllegalStateException("Unknown client session record version " + version);
            }
            final boolean cleanStart = in.readBoolean();
            final String connectedNode = in.readUTF();
            final long expiry = in.readLong();
            final boolean hasOverride = in.readBoolean();
            final long override = in.readLong();
            final long timestamp = in.readLong();
            final long sequence = in.readLong();
            final boolean endedByTimeout = in.readBoolean();
            // The connection data is the rest of the stream; a null marker there gives a session
            // without client data.
            final ConnectionData will = KRYO.get().readObjectOrNull(new Input(in), ConnectionData.class, WILL);
            final ClientSession session = new ClientSession(cleanStart, connectedNode, expiry,
                    will != null ? new ClientInfo(will) : null, hasOverride ? override : null);
            return new Record(session, timestamp, sequence, endedByTimeout);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
