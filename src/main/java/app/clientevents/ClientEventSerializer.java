/*
 * Encodes client events into a compact byte record and decodes them back. Each record starts with
 * a 3-byte offset from its time frame start and one byte holding the kind index. A payload
 * follows, and its layout depends on the kind. One private subclass per kind writes and reads that
 * payload. The static SERIALIZERS table, indexed by kind index, lets the static methods dispatch
 * without a switch. Every payload has a fixed length per kind, so a record's size follows from its
 * kind alone and records can be laid back to back in one byte array.
 */
package app.clientevents;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.nio.charset.StandardCharsets;

import reasoncodes.ConnectFailureReason;
import disconnect.DisconnectReason;
import app.runtime.ByteCodec;

public abstract class ClientEventSerializer {
    /**
     * Written in place of a missing reason code; reading masks it with 0xFF, so it comes back as
     * code 255.
     */
    private static final byte UNSET = -1;

    /**
     * Payload is 5 node id bytes and then one flag byte, where bit 0x1 is session present and bit
     * 0x2 is clean start, 6 bytes in total.
     */
    private static class ConnectSucceededSerializer extends ClientEventSerializer {
        private final int size;
        private final byte flagSessionPresent = 0x1;
        private final byte flagCleanStart = 0x2;

        private ConnectSucceededSerializer() {
            super();
            // 5 bytes node id + 1 byte flags
            size = 5 + Byte.BYTES;
        }

        @Override
        int sizeOfPayload(@NotNull final ClientEventImpl.Detail detail) {
            return size;
        }

        /**
         * The size is fixed per kind, so the stored bytes are not inspected; the same holds for
         * every subclass below.
         */
        @Override
        int payloadSizeFromBytes(final byte @NotNull [] payloadBytes, int ignoredRawDataOffset) {
            return size;
        }

        /**
         * Writes at offset and returns the offset just past the payload, so bytes must already
         * have room for the 6 payload bytes. Example: cleanStart true and sessionPresent false
         * give flags 0x2; both true give 0x3.
         */
        @Override
        int writePayload(@NotNull final ClientEventImpl.Detail detail, final byte @NotNull [] bytes, final int offset) {
            assert detail instanceof ClientEventImpl.ConnectedDetail;
            final var connectedDetail = (ClientEventImpl.ConnectedDetail) detail;

            int newOffset = writeFixedString(connectedDetail.nodeId, bytes, offset);
            byte flags = 0x0;
            if (connectedDetail.cleanStart) {
                flags |= flagCleanStart;
            }
            if (connectedDetail.sessionPresent) {
                flags |= flagSessionPresent;
            }
            bytes[newOffset] = flags;
            newOffset += Byte.BYTES;
            return newOffset;
        }

        @NotNull
        ClientEventImpl.ConnectedDetail readDetail(final byte @NotNull [] bytes, int offset) {
            final String nodeId = readFixedString(bytes, offset);
            // Skips the 5 node id bytes read above to reach the flag byte.
            offset += 5;
            final byte flags = bytes[offset];
            // The constructor takes cleanStart before sessionPresent; swapping the arguments would
            // swap the two flags silently.
            return new ClientEventImpl.ConnectedDetail(nodeId, (flags & flagCleanStart) == flagCleanStart, (flags & flagSessionPresent) == flagSessionPresent);
        }

        @Override
        @NotNull
        ClientEventImpl.Detail readPayload(final byte @NotNull [] bytes, int offset) {
            return readDetail(bytes, offset);
        }
    }

    /**
     * Payload is 5 node id bytes plus one reason code byte, 6 bytes in total.
     */
    private static class ConnectFailedSerializer extends ClientEventSerializer {
        private final int size;

        private ConnectFailedSerializer() {
            super();
            // 5 bytes node id + 1 byte reason code
            size = 5 + Byte.BYTES;
        }

        @Override
        int sizeOfPayload(@NotNull final ClientEventImpl.Detail detail) {
            return size;
        }

        @Override
        int payloadSizeFromBytes(final byte @NotNull [] payloadBytes, int ignoredRawDataOffset) {
            return size;
        }

        @Override
        int writePayload(@NotNull final ClientEventImpl.Detail detail, final byte @NotNull [] bytes, final int offset) {
            assert detail instanceof ClientEventImpl.ConnectFailedDetail;
            final var connectedDetail = (ClientEventImpl.ConnectFailedDetail) detail;

            int newOffset = writeFixedString(connectedDetail.nodeId, bytes, offset);
            // The code is narrowed to one byte, and a null reason becomes UNSET.
            bytes[newOffset] = connectedDetail.reasonCode == null ? UNSET : (byte) connectedDetail.reasonCode.getCode();
            newOffset += Byte.BYTES;
            return newOffset;
        }

        @NotNull
        ClientEventImpl.ConnectFailedDetail readDetail(final byte @NotNull [] bytes, int offset) {
            final String nodeId = readFixedString(bytes, offset);
            offset += 5;
            // Masking with 0xFF undoes sign extension, so a code stored as byte -121 is looked up
            // as 135.
            final ConnectFailureReason reasonCode = ConnectFailureReason.fromCode(bytes[offset] & 0xFF);

            return new ClientEventImpl.ConnectFailedDetail(nodeId, reasonCode);
        }

        @Override
        @NotNull
        ClientEventImpl.Detail readPayload(final byte @NotNull [] bytes, int offset) {
            return readDetail(bytes, offset);
        }
    }


    /**
     * Payload is 5 node id bytes, a 4-byte session expiry interval and a reason code byte, 10
     * bytes in total.
     */
    private static class DisconnectByClientGracefulSerializer extends ClientEventSerializer {
        private final int size;

        private DisconnectByClientGracefulSerializer() {
            super();
            // 5 bytes node id + session expiry interval + 1 byte reason code
            size = 5 + Integer.BYTES + Byte.BYTES;
        }

        @Override
        int sizeOfPayload(@NotNull final ClientEventImpl.Detail detail) {
            return size;
        }

        @Override
        int payloadSizeFromBytes(final byte @NotNull [] payloadBytes, int ignoredRawDataOffset) {
            return size;
        }

        @Override
        int writePayload(
                @NotNull final ClientEventImpl.Detail detail,
                final byte @NotNull [] bytes,
                final int offset) {
            assert detail instanceof ClientEventImpl.GracefulDisconnectDetail;
            final var gracefulDetail = (ClientEventImpl.GracefulDisconnectDetail) detail;

            int newOffset = writeFixedString(gracefulDetail.nodeId, bytes, offset);
            ByteCodec.writeInt(gracefulDetail.sessionExpiryInterval, bytes, newOffset);
            newOffset += Integer.BYTES;
            // reasonCode is dereferenced without a null check, so a null value throws
            // NullPointerException here, matching the non-null assertion in readDetail.
            bytes[newOffset] = (byte) gracefulDetail.reasonCode.getCode();
            newOffset += Byte.BYTES;
            return newOffset;
        }

        @NotNull
        ClientEventImpl.GracefulDisconnectDetail readDetail(final byte @NotNull [] bytes, int offset) {
            final String nodeId = readFixedString(bytes, offset);
            offset += 5;
            final int sessionExpiryInterval = ByteCodec.readInt(bytes, offset);
            offset += Integer.BYTES;
            final DisconnectReason reasonCode = DisconnectReason.fromCode(bytes[offset] & 0xFF);
            // Checked only when assertions are enabled.
            assert reasonCode != null : "reason code must not be null";
            return new ClientEventImpl.GracefulDisconnectDetail(nodeId, sessionExpiryInterval, reasonCode);
        }

        @Override
        @NotNull
        ClientEventImpl.Detail readPayload(final byte @NotNull [] bytes, int offset) {
            return readDetail(bytes, offset);
        }
    }

    /**
     * Payload is 5 node id bytes and a 4-byte session expiry interval, 9 bytes in total; no reason
     * code is stored.
     */
    private static class DisconnectByClientUngracefulSerializer extends ClientEventSerializer {
        private final int size;

        private DisconnectByClientUngracefulSerializer() {
            super();
            // 5 bytes node id + session expiry interval
            size = 5 + Integer.BYTES;
        }

        @Override
        int sizeOfPayload(@NotNull final ClientEventImpl.Detail detail) {
            return size;
        }

        @Override
        int payloadSizeFromBytes(final byte @NotNull [] payloadBytes, int ignoredRawDataOffset) {
            return size;
        }

        @Override
        int writePayload(
                @NotNull final ClientEventImpl.Detail detail,
                final byte @NotNull [] bytes,
                final int offset) {
            assert detail instanceof ClientEventImpl.UngracefulDisconnectDetail;
            final var ungracefulDetail = (ClientEventImpl.UngracefulDisconnectDetail) detail;

            int newOffset = writeFixedString(ungracefulDetail.nodeId, bytes, offset);
            ByteCodec.writeInt(ungracefulDetail.sessionExpiryInterval, bytes, newOffset);
            newOffset += Integer.BYTES;
            return newOffset;
        }

        @NotNull
        ClientEventImpl.UngracefulDisconnectDetail readDetail(final byte @NotNull [] bytes, int offset) {
            final String nodeId = readFixedString(bytes, offset);
            offset += 5;
            final int sessionExpiryInterval = ByteCodec.readInt(bytes, offset);

            return new ClientEventImpl.UngracefulDisconnectDetail(nodeId, sessionExpiryInterval);
        }

        @Override
        @NotNull
        ClientEventImpl.Detail readPayload(final byte @NotNull [] bytes, int offset) {
            return readDetail(bytes, offset);
        }
    }

    /**
     * Same 10-byte layout as the graceful case, but a null reason code is allowed and stored as
     * UNSET.
     */
    private static class DisconnectByServerSerializer extends ClientEventSerializer {
        private final int size;

        private DisconnectByServerSerializer() {
            super();
            // 5 bytes node id + session expiry interval + 1 byte reason code
            size = 5 + Integer.BYTES + Byte.BYTES;
        }

        @Override
        int sizeOfPayload(@NotNull final ClientEventImpl.Detail detail) {
            return size;
        }

        @Override
        int payloadSizeFromBytes(final byte @NotNull [] payloadBytes, int ignoredRawDataOffset) {
            return size;
        }

        @Override
        int writePayload(
                @NotNull final ClientEventImpl.Detail detail,
                final byte @NotNull [] bytes,
                final int offset) {
            assert detail instanceof ClientEventImpl.ServerDisconnectDetail;
            final var serverDisconnectDetail = (ClientEventImpl.ServerDisconnectDetail) detail;

            int newOffset = writeFixedString(serverDisconnectDetail.nodeId, bytes, offset);
            ByteCodec.writeInt(serverDisconnectDetail.sessionExpiryInterval, bytes, newOffset);
            newOffset += Integer.BYTES;
            bytes[newOffset] = serverDisconnectDetail.reasonCode == null
                    ? UNSET
                    : (byte) serverDisconnectDetail.reasonCode.getCode();
            newOffset += Byte.BYTES;
            return newOffset;
        }

        @NotNull
        ClientEventImpl.ServerDisconnectDetail readDetail(final byte @NotNull [] bytes, int offset) {
            final String nodeId = readFixedString(bytes, offset);
            offset += 5;
            final int sessionExpiryInterval = ByteCodec.readInt(bytes, offset);
            offset += Integer.BYTES;
            // Unlike the graceful case, nothing is asserted here, so the detail receives whatever
            // fromCode returns for the byte.
            final DisconnectReason reasonCode = DisconnectReason.fromCode(bytes[offset] & 0xFF);

            return new ClientEventImpl.ServerDisconnectDetail(nodeId, sessionExpiryInterval, reasonCode);
        }

        @Override
        @NotNull
        ClientEventImpl.Detail readPayload(final byte @NotNull [] bytes, int offset) {
            return readDetail(bytes, offset);
        }
    }

    /**
     * Payload has no node id: an 8-byte disconnect timestamp followed by a 4-byte session expiry
     * interval, 12 bytes in total.
     */
    private static class SessionRemovedSerializer extends ClientEventSerializer {
        private final int size;

        private SessionRemovedSerializer() {
            super();
            size = Long.BYTES + Integer.BYTES;
        }

        @Override
        int sizeOfPayload(@NotNull final ClientEventImpl.Detail detail) {
            return size;
        }

        @Override
        int payloadSizeFromBytes(final byte @NotNull [] payloadBytes, int ignoredRawDataOffset) {
            return size;
        }

        @Override
        int writePayload(@NotNull final ClientEventImpl.Detail detail, final byte @NotNull [] bytes, int offset) {
            assert detail instanceof ClientEventImpl.SessionRemovedDetail;
            final var detailImpl = (ClientEventImpl.SessionRemovedDetail) detail;

            // The timestamp must be written before the interval, because readDetail reads them in
            // that order.
            ByteCodec.writeLong(detailImpl.disconnectedTimestamp, bytes, offset);
            offset += Long.BYTES;
            ByteCodec.writeInt(detailImpl.sessionExpiryInterval, bytes, offset);
            offset += Integer.BYTES;
            return offset;
        }

        @NotNull
        ClientEventImpl.SessionRemovedDetail readDetail(final byte @NotNull [] bytes, int offset) {
            final long disconnectedTimestamp = ByteCodec.readLong(bytes, offset);
            offset += Long.BYTES;
            final int sessionExpiryInterval = ByteCodec.readInt(bytes, offset);

            return new ClientEventImpl.SessionRemovedDetail(disconnectedTimestamp, sessionExpiryInterval);
        }

        @Override
        @NotNull
        ClientEventImpl.Detail readPayload(final byte @NotNull [] bytes, int offset) {
            return readDetail(bytes, offset);
        }
    }

    /**
     * This kind carries no data, so nothing is written and reading yields the shared
     * OverloadActivatedDetail instance.
     */
    private static class OverloadProtectionOnSerializer extends ClientEventSerializer {
        private final int size = 0;


        @Override
        int sizeOfPayload(@NotNull final ClientEventImpl.Detail detail) {
            return size;
        }

        @Override
        int payloadSizeFromBytes(final byte @NotNull [] payloadBytes, int ignoredRawDataOffset) {
            return size;
        }

        @Override
        int writePayload(@NotNull final ClientEventImpl.Detail detail, final byte @NotNull [] bytes, final int offset) {
            assert detail instanceof ClientEventImpl.OverloadActivatedDetail;
            return offset;
        }

        @NotNull
        ClientEventImpl.OverloadActivatedDetail readDetail(final byte @NotNull [] bytes, final int offset) {
            return ClientEventImpl.OverloadActivatedDetail.INSTANCE;
        }

        @Override
        @NotNull
        ClientEventImpl.Detail readPayload(final byte @NotNull [] bytes, int offset) {
            return readDetail(bytes, offset);
        }
    }

    /**
     * Same empty payload as the on case; reading yields the shared OverloadDeactivatedDetail
     * instance.
     */
    private static class OverloadProtectionOffSerializer extends ClientEventSerializer {
        private final int size = 0;

        @Override
        int sizeOfPayload(@NotNull final ClientEventImpl.Detail detail) {
            return size;
        }

        @Override
        int payloadSizeFromBytes(final byte @NotNull [] payloadBytes, int ignoredRawDataOffset) {
            return size;
        }

        @Override
        int writePayload(@NotNull final ClientEventImpl.Detail detail, final byte @NotNull [] bytes, final int offset) {
            assert detail instanceof ClientEventImpl.OverloadDeactivatedDetail;
            return offset;
        }

        @NotNull
        ClientEventImpl.OverloadDeactivatedDetail readDetail(final byte @NotNull [] bytes, final int offset) {
            return ClientEventImpl.OverloadDeactivatedDetail.INSTANCE;
        }

        @Override
        @NotNull
        ClientEventImpl.Detail readPayload(final byte @NotNull [] bytes, int offset) {
            return readDetail(bytes, offset);
        }
    }

    /**
     * Sized to the number of kinds and indexed by ClientEventKind.getIndex(); the static block
     * below fills one slot for each of the 8 kinds.
     */
    @Nullable
    private static final ClientEventSerializer @NotNull [] SERIALIZERS = new ClientEventSerializer[ClientEventKind.values().length];

    static {
        SERIALIZERS[ClientEventKind.CONNECT_SUCCEEDED.getIndex()] = new ConnectSucceededSerializer();
        SERIALIZERS[ClientEventKind.CONNECT_FAILED.getIndex()] = new ConnectFailedSerializer();
        SERIALIZERS[ClientEventKind.DISCONNECT_BY_CLIENT_GRACEFUL.getIndex()] = new DisconnectByClientGracefulSerializer();
        SERIALIZERS[ClientEventKind.DISCONNECT_BY_CLIENT_UNGRACEFUL.getIndex()] = new DisconnectByClientUngracefulSerializer();
        SERIALIZERS[ClientEventKind.DISCONNECT_BY_SERVER.getIndex()] = new DisconnectByServerSerializer();
        SERIALIZERS[ClientEventKind.SESSION_REMOVED.getIndex()] = new SessionRemovedSerializer();
        SERIALIZERS[ClientEventKind.OVERLOAD_PROTECTION_ON.getIndex()] = new OverloadProtectionOnSerializer();
        SERIALIZERS[ClientEventKind.OVERLOAD_PROTECTION_OFF.getIndex()] = new OverloadProtectionOffSerializer();
    }

    /**
     * Full record length is the 4 header bytes plus the kind's payload. Example: CONNECT_SUCCEEDED
     * gives 4 + 6 = 10 and SESSION_REMOVED gives 4 + 12 = 16. Readers use this to step from one
     * record to the next after readEvent.
     */
    public static int sizeOf(@NotNull final ClientEventKind type, @NotNull final ClientEventImpl.Detail detail) {
        // 3 bytes time frame offset + 1 byte event type
        int size = 4;
        @Nullable final ClientEventSerializer serializer = SERIALIZERS[type.getIndex()];
        if (serializer == null) {
            return size;
        }
        return size + serializer.sizeOfPayload(detail);
    }

    public static int sizeFromBytes(final byte @NotNull [] rawData, int rawDataOffset) {
        // 3 bytes time frame offset + 1 byte event type
        int size = 4;
        // Skips the 3-byte time offset to reach the kind byte; the raw byte is used directly as
        // the table index, which holds for indices 0 to 7.
        rawDataOffset += 3;
        final byte typeIndex = rawData[rawDataOffset];
        rawDataOffset += Byte.BYTES;
        @Nullable final ClientEventSerializer serializer = SERIALIZERS[typeIndex];
        if (serializer == null) {
            return size;
        }
        // rawDataOffset now points at the payload start, though every subclass here ignores it.
        return size + serializer.payloadSizeFromBytes(rawData, rawDataOffset);
    }

    public static int write(
            @NotNull final ClientEventKind type,
            final int timeFrameOffset,
            @NotNull final ClientEventImpl.Detail detail,
            final byte @NotNull [] bytes,
            int offset) {
        // The offset relative to the time frame start gets only 3 bytes, so it must fit there;
        // readEvent adds it back to the frame start.
        ByteCodec.writeMedium(timeFrameOffset, bytes, offset);
        offset += 3;
        // Casting the ordinal to a byte is lossless for the 8 kinds.
        bytes[offset] = (byte) type.getIndex();
        offset += Byte.BYTES;
        @Nullable final ClientEventSerializer serializer = SERIALIZERS[type.getIndex()];
        assert serializer != null : "serializer must not be null";

        // Returns the offset just past this record, so consecutive writes append records back to
        // back.
        return serializer.writePayload(detail, bytes, offset);
    }

    @NotNull
    public static ClientEventImpl readEvent(
            @NotNull final String recipient,
            final long timeFrameStart,
            final byte @NotNull [] rawData,
            int rawDataOffset) {
        // The record's timestamp is rebuilt as timeFrameStart plus this offset; for example, a
        // frame start of 1000 and an offset of 250 give 1250.
        final int actualTimeFrameOffset = ByteCodec.readMedium(rawData, rawDataOffset);
        rawDataOffset += 3;
        // fromIndex receives the signed byte widened to int.
        final ClientEventKind type = ClientEventKind.fromIndex(rawData[rawDataOffset]);
        rawDataOffset += Byte.BYTES;

        @Nullable final ClientEventSerializer serializer = SERIALIZERS[type.getIndex()];
        assert serializer != null : "serializer must not be null";
        @NotNull final ClientEventImpl.Detail detail = serializer.readPayload(rawData, rawDataOffset);

        // The returned event does not report how many bytes it used; callers advance with sizeOf
        // on its kind and detail.
        @NotNull final ClientEventImpl event = new ClientEventImpl(recipient, timeFrameStart + actualTimeFrameOffset, type, detail);
        return event;
    }

    // Writes the first 5 characters of the node id, one byte each.
    private static int writeFixedString(@NotNull final String nodeId, final byte @NotNull [] bytes, int offset) {
        // A node id shorter than 5 characters makes charAt throw StringIndexOutOfBoundsException.
        // Each char is cut to its low 8 bits, and since readFixedString decodes as UTF-8, only
        // ASCII characters round trip unchanged.
        for (byte i = 0; i < 5; i++) {
            bytes[offset] = (byte) nodeId.charAt(i);
            offset++;
        }
        return offset;
    }

    @NotNull
    private static String readFixedString(final byte @NotNull [] bytes, final int offset) {
        // Always consumes exactly 5 bytes, matching the fixed width written by writeFixedString.
        return new String(bytes, offset, 5, StandardCharsets.UTF_8);
    }

    /**
     * Payload length for a detail, excluding the 4 header bytes.
     */
    abstract int sizeOfPayload(@NotNull ClientEventImpl.Detail detail);

    /**
     * Payload length taken from stored bytes, where the offset points at the payload start.
     */
    abstract int payloadSizeFromBytes(final byte @NotNull [] payloadBytes, int rawDataOffset);

    /**
     * Writes the payload at offset and returns the offset after it. The detail must be the
     * subclass matching this kind, which is checked only by an assertion and a cast.
     */
    abstract int writePayload(@NotNull ClientEventImpl.Detail detail, final byte @NotNull [] bytes, int offset);

    /**
     * Rebuilds the detail from the payload starting at offset.
     */
    @NotNull
    abstract ClientEventImpl.Detail readPayload(final byte @NotNull [] bytes, int offset);
}
