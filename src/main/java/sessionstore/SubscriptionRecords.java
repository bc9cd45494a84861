/*
 * Turns a client's subscriptions, together with the time of their last change and their expiry,
 * into the bytes of one stored value and back. value writes a version byte and a header, then each
 * subscription in the map's iteration order. read checks the version and rebuilds the map in the
 * same order as a LinkedHashMap keyed by topic filter. Both sides must keep the same field order.
 */
package sessionstore;

import app.client.Subscription;
import app.retain.RetainHandling;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.ByteIterable;
import qos.Qos;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The stored form of a client's subscriptions: the time (ms) of the last change, the time the
 * subscriptions expire (ms, absent while the client keeps them) and each subscription with its
 * options, by topic filter.
 */
final class SubscriptionRecords {

    private static final byte VERSION = 1;

    private SubscriptionRecords() {
    }

    /**
     * timestamp and expiry are not final, so a record that has been read can be changed and
     * written again with value; the map is kept as given.
     */
    static final class Record {
        final @NotNull Map<String, Subscription> subscriptions;
        long timestamp;
        @Nullable Long expiry;

        Record(final @NotNull Map<String, Subscription> subscriptions, final long timestamp, final @Nullable Long expiry) {
            this.subscriptions = subscriptions;
            this.timestamp = timestamp;
            this.expiry = expiry;
        }
    }

    /**
     * Layout: version (1), timestamp (8), expiry flag (1), expiry (8, 0 when absent), count (4),
     * then for each subscription the topic filter (2 + its UTF-8 length), QoS (1), retain handling
     * (1), two flags (2), identifier flag (1) and identifier (4, 0 when absent). One subscription
     * to "a/b" gives 22 + 14 = 36 bytes.
     */
    static @NotNull ByteIterable value(final @NotNull Record record) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
        try (final DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(VERSION);
            out.writeLong(record.timestamp);
            out.writeBoolean(record.expiry != null);
            out.writeLong(record.expiry != null ? record.expiry : 0L);
            out.writeInt(record.subscriptions.size());
            for (final Subscription subscription : record.subscriptions.values()) {
                // The topic filter comes from the subscription, not from the map key; read keys
                // the map by it, so two entries with the same filter come back as one, the later
                // one winning.
                out.writeUTF(subscription.getTopicFilter());
                out.writeByte(subscription.getQos().getCode());
                out.writeByte(subscription.getRetainHandling().getValue());
                out.writeBoolean(subscription.getRetainAsPublished());
                out.writeBoolean(subscription.getNoLocal());
                final Integer identifier = subscription.getSubscriptionIdentifier();
                out.writeBoolean(identifier != null);
                out.writeInt(identifier != null ? identifier : 0);
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ArrayByteIterable(bytes.toByteArray());
    }

    static @Nullable Record read(final @Nullable ByteIterable value) {
        if (value == null) {
            return null;
        }
        final byte[] raw = Arrays.copyOf(value.getBytesUnsafe(), value.getLength());
        try (final DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw))) {
            final byte version = in.readByte();
            if (version != VERSION) {
                throw new IllegalStateException("Unknown subscription record version " + version);
            }
            final long timestamp = in.readLong();
            final boolean hasExpiry = in.readBoolean();
            // The expiry slot is read even when the flag is clear, so the stream stays aligned
            // with what value wrote; the identifier slot below works the same way.
            final long expiry = in.readLong();
            final int count = in.readInt();
            final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                final String topicFilter = in.readUTF();
                // A code Qos.fromCode does not know ends in a NullPointerException, which is not
                // wrapped the way the IO failures are.
                final Qos qos = Objects.requireNonNull(Qos.fromCode(in.readByte()));
                final RetainHandling retainHandling = RetainHandling.fromValue(in.readByte());
                final boolean retainAsPublished = in.readBoolean();
                final boolean noLocal = in.readBoolean();
                final boolean hasIdentifier = in.readBoolean();
                final int identifier = in.readInt();
                subscriptions.put(topicFilter, new Subscription(topicFilter, qos, retainHandling, retainAsPublished, noLocal,
                        hasIdentifier ? identifier : null));
            }
            return new Record(subscriptions, timestamp, hasExpiry ? expiry : null);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
