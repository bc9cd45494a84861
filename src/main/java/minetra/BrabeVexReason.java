/*
 * Enumerates why a message was dropped, pairing each reason with a display description and a
 * reason code. Several reasons share a code or a description. Two fixed arrays group the reasons
 * used for per-client and per-shared-group metrics, and the description lookups search only those
 * arrays. The enum also acts as a raw Comparator that orders reasons by declaration position.
 */
package minetra;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Comparator;

public enum BrabeVexReason implements Comparator {
    /**
     * Reasons for the same condition in the client, shared and consumer scopes reuse one code from
     * ReasonCodes, so the code alone does not identify the scope.
     */
    CLIENT_MESSAGE_QUEUE_FULL("Client Message Queue Full", ReasonCodes.messageQueueFullCode),
    QOS_0_MEMORY_EXCEEDED("QoS 0 Memory Exceeded", ReasonCodes.qos0MemoryExceededCode),
    /**
     * Where no shared code exists, the reason code is the constant's own name.
     */
    QOS_0_CHANNEL_NOT_WRITABLE("QoS 0 Channel Not Writable", "QOS_0_CHANNEL_NOT_WRITABLE"),
    MAX_PACKET_SIZE_EXCEEDED("Maximum Packet Size Exceeded", "MAX_PACKET_SIZE_EXCEEDED"),
    /**
     * Inbound and outbound share this description, so a description lookup cannot tell them apart.
     */
    EXTENSION_PREVENTED_INBOUND("Extension Prevented", "EXTENSION_PREVENTED_INBOUND"),
    EXTENSION_PREVENTED_OUTBOUND("Extension Prevented", "EXTENSION_PREVENTED_OUTBOUND"),
    INTERNAL_ERROR("Internal Error", ReasonCodes.internalErrorCode),
    SHARED_CLIENT_MESSAGE_QUEUE_FULL("Shared Subscription Message Queue Full", ReasonCodes.messageQueueFullCode),
    SHARED_QOS_0_MEMORY_EXCEEDED("QoS 0 Memory Exceeded", ReasonCodes.qos0MemoryExceededCode),
    SHARED_INTERNAL_ERROR("Internal Error", ReasonCodes.internalErrorCode),
    CONSUMER_MESSAGE_QUEUE_FULL("Consumer Message Queue Full", ReasonCodes.messageQueueFullCode),
    CONSUMER_QOS_0_MEMORY_EXCEEDED("QoS 0 Memory Exceeded", ReasonCodes.qos0MemoryExceededCode),
    CONSUMER_INTERNAL_ERROR("Internal Error", ReasonCodes.internalErrorCode);

    /**
     * Client reasons in lookup order. EXTENSION_PREVENTED_OUTBOUND and the CONSUMER_ reasons are
     * not in this array.
     */
    public static final BrabeVexReason[] clientReasons;

    public static final BrabeVexReason[] sharedReasons;

    @NotNull
    final String description;

    @NotNull
    final String reasonCode;

    static {
        clientReasons = new BrabeVexReason[]{CLIENT_MESSAGE_QUEUE_FULL,
                QOS_0_MEMORY_EXCEEDED,
                QOS_0_CHANNEL_NOT_WRITABLE,
                MAX_PACKET_SIZE_EXCEEDED,
                EXTENSION_PREVENTED_INBOUND,
                INTERNAL_ERROR};
    }

    static {
        sharedReasons = new BrabeVexReason[]{SHARED_CLIENT_MESSAGE_QUEUE_FULL,
                SHARED_QOS_0_MEMORY_EXCEEDED,
                SHARED_INTERNAL_ERROR};
    }

    BrabeVexReason(@NotNull final String description, @NotNull final String reasonCode) {
        this.description = description;
        this.reasonCode = reasonCode;
    }

    @NotNull
    public String getDescription() {
        return description;
    }

    @NotNull
    public String getReasonCode() {
        return reasonCode;
    }

    @Nullable
    public static BrabeVexReason fromDescription(@NotNull final String description) {
        // Linear search of clientReasons by exact, case-sensitive description, where the first
        // match wins. "Extension Prevented" yields EXTENSION_PREVENTED_INBOUND, and "QoS 0 Memory
        // Exceeded" yields QOS_0_MEMORY_EXCEEDED, never a shared or consumer reason. A description
        // with no match returns null.
        for (BrabeVexReason reason : getClientReasons()) {
            if (reason.getDescription().equals(description)) {
                return reason;
            }
        }
        return null;
    }

    @Nullable
    public static BrabeVexReason sharedFromDescription(@NotNull final String description) {
        // Same search over sharedReasons. For example, "Internal Error" gives
        // SHARED_INTERNAL_ERROR here but INTERNAL_ERROR from fromDescription.
        for (BrabeVexReason reason : getSharedReasons()) {
            if (reason.getDescription().equals(description)) {
                return reason;
            }
        }
        return null;
    }

    @NotNull
    public static BrabeVexReason[] getClientReasons() {
        return clientReasons;
    }

    @NotNull
    public static BrabeVexReason[] getSharedReasons(){
        return sharedReasons;
    }

    /**
     * Orders by declaration position and ignores the receiver, so any constant can act as the
     * comparator. For example, INTERNAL_ERROR sorts before SHARED_INTERNAL_ERROR.
     */
    public int compareByOrdinal(BrabeVexReason a, BrabeVexReason b) {
        return Integer.compare(a.ordinal(), b.ordinal());
    }

    @Override
    public int compare(final Object o, final Object o1) {
        // Throws ClassCastException if either argument is not a BrabeVexReason.
        return compareByOrdinal((BrabeVexReason) o, (BrabeVexReason) o1);
    }

    /**
     * Codes reused by several constants above.
     */
    private static class ReasonCodes {
        public static final String internalErrorCode = "INTERNAL_ERROR";
        public static final String messageQueueFullCode = "MESSAGE_QUEUE_FULL";
        public static final String qos0MemoryExceededCode = "QOS_0_MEMORY_EXCEEDED";
    }
}
