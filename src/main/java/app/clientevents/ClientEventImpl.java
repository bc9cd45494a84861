/*
 * Models one client lifecycle event as an immutable value that satisfies the extension SDK's
 * ClientEvent interface. The outer object holds the client id, timestamp and kind. It hands both
 * its readable text and its attribute map to a Detail, and each nested Detail class carries the
 * fields of one kind of event and renders them both ways. Kinds that carry a session expiry
 * interval keep it as an int but print and export it as an unsigned 32-bit value. Most detail
 * texts pass through one shared weak interner, so identical strings built for many events can
 * share a single instance.
 */
package app.clientevents;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.clientevent.ClientEvent;
import com.hivemq.extension.sdk.api.services.clientevent.ClientEventAttribute;
import com.hivemq.extension.sdk.api.services.clientevent.ClientEventType;

import app.core.UiUtils;
import app.ui.resources.UiConstants;
import reasoncodes.ConnectFailureReason;
import disconnect.DisconnectReason;

import java.util.Map;
import java.util.Objects;

import static com.hivemq.extension.sdk.api.services.clientevent.ClientEventAttribute.CLEAN_START;
import static com.hivemq.extension.sdk.api.services.clientevent.ClientEventAttribute.CONNACK_REASON_CODE;
import static com.hivemq.extension.sdk.api.services.clientevent.ClientEventAttribute.DISCONNECT_REASON_CODE;
import static com.hivemq.extension.sdk.api.services.clientevent.ClientEventAttribute.NODE_ID;
import static com.hivemq.extension.sdk.api.services.clientevent.ClientEventAttribute.SESSION_EXPIRY_INTERVAL;
import static com.hivemq.extension.sdk.api.services.clientevent.ClientEventAttribute.SESSION_PRESENT;

/**
 * Equality and hashing cover all four fields, so two events with the same client, time, kind and
 * detail content compare equal.
 */
public class ClientEventImpl implements ClientEvent {

    public final @NotNull String clientId;
    public final long timestamp;
    public final @NotNull ClientEventKind type;
    public final @NotNull Detail detail;

    /**
     * Weak interner shared by every Detail subclass that interns its text. Entries are held
     * weakly, so an interned text can be dropped once nothing refers to it, while repeated details
     * such as the same node and interval reuse one String.
     */
    private static final Interner<String> interner = Interners.newWeakInterner();

    /**
     * Stores the arguments as given, with no null checks; the annotations are the only guard.
     */
    public ClientEventImpl(@NotNull String clientId, long timestamp, @NotNull ClientEventKind type, @NotNull Detail detail) {
        this.clientId = clientId;
        this.timestamp = timestamp;
        this.type = type;
        this.detail = detail;
    }

    @Override
    public @NotNull String getClientId() {
        return clientId;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public @NotNull ClientEventType getType() {
        // The stored kind maps to the SDK's ClientEventType through its own getType(), so the SDK
        // type is obtained on each call rather than stored here.
        return type.getType();
    }

    @Override
    public @NotNull String getDetail() {
        // Returns the Detail's text, which for most kinds is interned, so callers may receive the
        // same String instance for equal details.
        return detail.toString();
    }

    @Override
    public @NotNull Map<@NotNull ClientEventAttribute, @NotNull String> getAttributes() {
        // Returns the Detail's attribute map directly; every nested Detail builds it as a Guava
        // ImmutableMap, so callers cannot modify it.
        return detail.getAttributes2();
    }

    /**
     * Contract for the kind-specific payload: toString() gives the human-readable text and
     * getAttributes2() the key/value pairs. The outer equals and hashCode delegate to the detail's
     * own, so a detail without overrides compares by identity.
     */
    public interface Detail {

        @Override
        @NotNull String toString();

        @NotNull Map<@NotNull ClientEventAttribute, @NotNull String> getAttributes2();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if(!(o instanceof ClientEventImpl)) return false;
        final ClientEventImpl that = (ClientEventImpl) o;
        // The kind is compared by reference, while the detail is compared with equals, which is
        // why each value-carrying Detail class overrides it.
        return clientId.equals(that.clientId) &&
                 timestamp == that.timestamp &&
                 type == that.type &&
                 detail.equals(that.detail);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with the usual 31 multiplier, so equal events
        // hash alike.
        int result = clientId.hashCode();
        result = 31 * result + Long.hashCode(timestamp);
        result = 31 * result + type.hashCode();
        result = 31 * result + detail.hashCode();
        return result;
    }

    @Override
    public @NotNull String toString() {

        // Goes through getDetail() so the printed detail is the same text the SDK sees.
        return "ClientEvent{" +
                "clientId='" + clientId + '\'' +
                ", timestamp=" + timestamp +
                ", type=" + type +
                ", detail=" + getDetail() +
                '}';
    }

    /**
     * Detail for a disconnect initiated by the server; the reason code is optional.
     */
    public static class ServerDisconnectDetail implements Detail {

        public final @NotNull String nodeId;
        /**
         * Raw 32-bit session expiry in seconds; negative int values stand for large unsigned
         * intervals and are widened with a mask wherever printed or exported.
         */
        public final int sessionExpiryInterval;
        public final @Nullable DisconnectReason reasonCode;

        public ServerDisconnectDetail(@NotNull String nodeId, int sessionExpiryInterval, @Nullable DisconnectReason reasonCode) {
            this.nodeId = nodeId;
            this.sessionExpiryInterval = sessionExpiryInterval;
            this.reasonCode = reasonCode;
        }

        @Override
        public @NotNull Map<ClientEventAttribute, String> getAttributes2() {
            // The reason code entry is added only when present, so the map has two or three
            // entries. Example: an interval of -1 masked with 0xFFFFFFFFL gives 4294967295,
            // exported as the string "4294967295".
            return reasonCode == null ? ImmutableMap.of(NODE_ID, nodeId, SESSION_EXPIRY_INTERVAL, Long.toString(sessionExpiryInterval & 0xFFFFFFFFL))
                    : ImmutableMap.of(NODE_ID, nodeId, SESSION_EXPIRY_INTERVAL, Long.toString(sessionExpiryInterval & 0xFFFFFFFFL), DISCONNECT_REASON_CODE, reasonCode.name());
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            // The instanceof check also rejects null, so a null argument returns false.
            if (!(o instanceof ServerDisconnectDetail)) return false;
            final ServerDisconnectDetail that = (ServerDisconnectDetail) o;
            return nodeId.equals(that.nodeId) &&
                    sessionExpiryInterval == that.sessionExpiryInterval &&
                    reasonCode == that.reasonCode;
        }

        @Override
        public int hashCode() {
            int result = nodeId.hashCode();
            // Adds the raw int rather than the unsigned value, which still agrees with equals
            // because that also compares the raw int.
            result = 31 * result + sessionExpiryInterval;
            // Objects.hashCode yields 0 for a missing reason code.
            result = 31 * result + Objects.hashCode(reasonCode);
            return result;
        }

        @Override
        public @NotNull String toString() {
            // Picks one of two formats depending on whether a reason code exists, then interns the
            // result. Example: node "n1", interval 60 and no reason give "Client was disconnected
            // by the server at node 'n1' , session-expiry-interval = 60s".
            return reasonCode == null ? interner.intern(String.format(
                    "Client was disconnected by the server at node '%s' , session-expiry-interval = %ss",
                    nodeId, sessionExpiryInterval & 0xFFFFFFFFL
                ))
                : interner.intern(String.format(
                    "Client was disconnected by the server at node '%s' , session-expiry-interval = %ss, reason-code = '%s'",
                    nodeId, sessionExpiryInterval & 0xFFFFFFFFL, reasonCode
                ));
        }
    }

    /**
     * Detail for a disconnect the client ended cleanly; unlike the server variant, the reason code
     * is required and always exported.
     */
    public static class GracefulDisconnectDetail implements Detail {

        public final @NotNull String nodeId;
        public final int sessionExpiryInterval;
        public final @NotNull DisconnectReason reasonCode;

        public GracefulDisconnectDetail(@NotNull String nodeId, int sessionExpiryInterval, @NotNull DisconnectReason reasonCode) {
            this.nodeId = nodeId;
            this.sessionExpiryInterval = sessionExpiryInterval;
            this.reasonCode = reasonCode;
        }

        @Override
        public @NotNull Map<ClientEventAttribute, String> getAttributes2() {
            // Always three entries, in the order node id, unsigned session expiry, reason code
            // name; ImmutableMap keeps that insertion order when iterated.
            return ImmutableMap.of(NODE_ID, nodeId,
                    SESSION_EXPIRY_INTERVAL, Long.toString(sessionExpiryInterval & 0xFFFFFFFFL),
                    DISCONNECT_REASON_CODE, reasonCode.name()
            );
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (!(o instanceof GracefulDisconnectDetail)) return false;
            final GracefulDisconnectDetail that = (GracefulDisconnectDetail) o;
            return nodeId.equals(that.nodeId) &&
                    sessionExpiryInterval == that.sessionExpiryInterval &&
                    reasonCode == that.reasonCode;
        }

        @Override
        public int hashCode() {
            int result = nodeId.hashCode();
            result = 31 * result + sessionExpiryInterval;
            result = 31 * result + reasonCode.hashCode();
            return result;
        }

        @Override
        public @NotNull String toString() {
            return interner.intern(String.format(
                    "Client disconnected gracefully at node '%s' , session-expiry-interval = %ss , reason-code = '%s'",
                    nodeId, sessionExpiryInterval & 0xFFFFFFFFL, reasonCode
                ));
        }
    }

    /**
     * Detail for a connection lost without a proper disconnect; it carries no reason code, so its
     * map holds only the node id and the expiry.
     */
    public static class UngracefulDisconnectDetail implements Detail {

        public final @NotNull String nodeId;
        public final int sessionExpiryInterval;

        public UngracefulDisconnectDetail(@NotNull String nodeId, int sessionExpiryInterval) {
            this.nodeId = nodeId;
            this.sessionExpiryInterval = sessionExpiryInterval;
        }

        @Override
        public @NotNull Map<ClientEventAttribute, String> getAttributes2() {
            return ImmutableMap.of(NODE_ID, nodeId,
                    ClientEventAttribute.SESSION_EXPIRY_INTERVAL, Long.toString(sessionExpiryInterval & 0xFFFFFFFFL));
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (!(o instanceof UngracefulDisconnectDetail)) return false;
            final UngracefulDisconnectDetail that = (UngracefulDisconnectDetail) o;
            return nodeId.equals(that.nodeId) &&
                    sessionExpiryInterval == that.sessionExpiryInterval;
        }

        @Override
        public int hashCode() {
            int result = nodeId.hashCode();
            result = 31 * result + sessionExpiryInterval;
            return result;
        }

        @Override
        public @NotNull String toString() {
            return interner.intern(String.format(
                    "Client disconnected ungracefully at node '%s' , session-expiry-interval = %ss",
                    nodeId, sessionExpiryInterval & 0xFFFFFFFFL
                ));
        }
    }

    /**
     * Detail for a session being discarded; it records when the client disconnected instead of a
     * node id.
     */
    public static class SessionRemovedDetail implements Detail {

        public final long disconnectedTimestamp;
        public final int sessionExpiryInterval;

        public SessionRemovedDetail(long disconnectedTimestamp, int sessionExpiryInterval) {
            this.disconnectedTimestamp = disconnectedTimestamp;
            this.sessionExpiryInterval = sessionExpiryInterval;
        }

        @Override
        public @NotNull Map<ClientEventAttribute, String> getAttributes2() {
            // The disconnect time is exported as its raw long value, while the text form below
            // formats it as a date-time.
            return ImmutableMap.of(ClientEventAttribute.DISCONNECTED_TIMESTAMP, Long.toString(disconnectedTimestamp),
                    ClientEventAttribute.SESSION_EXPIRY_INTERVAL, Long.toString(sessionExpiryInterval & 0xFFFFFFFFL));
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (!(o instanceof SessionRemovedDetail)) return false;
            final SessionRemovedDetail that = (SessionRemovedDetail) o;
            return disconnectedTimestamp == that.disconnectedTimestamp &&
                    sessionExpiryInterval == that.sessionExpiryInterval;
        }

        @Override
        public int hashCode() {
            int result = Long.hashCode(disconnectedTimestamp);
            result = 31 * result + sessionExpiryInterval;
            return result;
        }

        @Override
        public @NotNull String toString() {
            // Not interned, unlike the other formatted details, and formatted through UiUtils with
            // the millisecond date-time formatter, so the text follows that formatter's settings.
            return String.format("Client session was removed, disconnected at '%s' , session-expiry-interval = %ss",
                    UiUtils.formatDateTime(disconnectedTimestamp, UiConstants.dateTimeMillisFormatter),
                    sessionExpiryInterval & 0xFFFFFFFFL);
        }
    }

    /**
     * Detail for a rejected connection attempt; the CONNACK reason code is optional.
     */
    public static class ConnectFailedDetail implements Detail {

        public final @NotNull String nodeId;
        public final @Nullable ConnectFailureReason reasonCode;

        public ConnectFailedDetail(@NotNull String nodeId, @Nullable ConnectFailureReason reasonCode) {
            this.nodeId = nodeId;
            this.reasonCode = reasonCode;
        }

        @Override
        public @NotNull Map<ClientEventAttribute, String> getAttributes2() {
            // The map has one entry without a reason code and two with one.
            return reasonCode == null ? ImmutableMap.of(NODE_ID, nodeId)
                    : ImmutableMap.of(NODE_ID, nodeId, CONNACK_REASON_CODE, reasonCode.name());
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (!(o instanceof ConnectFailedDetail)) return false;
            final ConnectFailedDetail that = (ConnectFailedDetail) o;
            return nodeId.equals(that.nodeId) &&
                    reasonCode == that.reasonCode;
        }

        @Override
        public int hashCode() {
            int result = nodeId.hashCode();
            result = 31 * result + Objects.hashCode(reasonCode);
            return result;
        }

        @Override
        public @NotNull String toString() {
            // Example: node "n1" with no reason code gives "Client connect failed at node 'n1'";
            // with a code, its value is appended in quotes.
            return reasonCode == null ? interner.intern(String.format("Client connect failed at node '%s'", nodeId))
                    : interner.intern(String.format("Client connect failed at node '%s' , reason-code = '%s'", nodeId, reasonCode));
        }
    }

    /**
     * Detail for a successful connection, carrying the clean-start flag and whether an existing
     * session was present.
     */
    public static class ConnectedDetail implements Detail {

        public final @NotNull String nodeId;
        public final boolean cleanStart;
        public final boolean sessionPresent;

        public ConnectedDetail(@NotNull String nodeId, boolean cleanStart, boolean sessionPresent) {
            this.nodeId = nodeId;
            this.cleanStart = cleanStart;
            this.sessionPresent = sessionPresent;
        }

        @Override
        public @NotNull Map<ClientEventAttribute, String> getAttributes2() {
            // Booleans are exported as the strings "true" or "false".
            return ImmutableMap.of(NODE_ID, nodeId,
                    CLEAN_START, Boolean.toString(cleanStart),
                    SESSION_PRESENT, Boolean.toString(sessionPresent));
        }

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (!(o instanceof ConnectedDetail)) return false;
            final ConnectedDetail that = (ConnectedDetail) o;
            return nodeId.equals(that.nodeId) &&
                    cleanStart == that.cleanStart &&
                    sessionPresent == that.sessionPresent;
        }

        @Override
        public int hashCode() {
            int result = nodeId.hashCode();
            result = 31 * result + Boolean.hashCode(cleanStart);
            result = 31 * result + Boolean.hashCode(sessionPresent);
            return result;
        }

        @Override
        public @NotNull String toString() {
            // Clean-start is printed quoted as true or false, while session-present becomes "was"
            // or "was not"; sessionPresent false yields "session was not present".
            return interner.intern(String.format("Client connected successfully at node '%s' , clean-start = '%s', session %s present", nodeId, cleanStart, sessionPresent ? "was" : "was not"));
        }
    }

    /**
     * Detail without fields, exposed as one shared INSTANCE through the private constructor. It
     * has no equals or hashCode overrides, so events that use INSTANCE compare equal on their
     * detail.
     */
    public static class OverloadActivatedDetail implements Detail {

        public static final OverloadActivatedDetail INSTANCE = new OverloadActivatedDetail();

        private OverloadActivatedDetail() {}

        @Override
        public @NotNull Map<@NotNull ClientEventAttribute, @NotNull String> getAttributes2() {
            // Carries no attributes, so the event's attribute map is empty.
            return ImmutableMap.of();
        }

        @Override
        public @NotNull String toString() {
            return "Client overload protection was activated";
        }
    }

    /**
     * Counterpart of OverloadActivatedDetail with the same single shared instance and empty
     * attribute map.
     */
    public static class OverloadDeactivatedDetail implements Detail {

        public static final OverloadDeactivatedDetail INSTANCE = new OverloadDeactivatedDetail();

        private OverloadDeactivatedDetail() {}

        @Override
        public @NotNull Map<@NotNull ClientEventAttribute, @NotNull String> getAttributes2() {
            return ImmutableMap.of();
        }

        @Override
        public @NotNull String toString() {
            return "Client overload protection was deactivated";
        }
    }
}
