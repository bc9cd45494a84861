/*
 * Holds thirteen values describing a client connection, all set once in the constructor. Besides
 * one getter per field, a second set of accessors reads the same fields under other names:
 * isComplete returns the clean-start flag, getSessionId the username, getWillTopic the reason,
 * getWillQos the protocol version, isWillRetained the retain flag and getWillPayload the payload.
 * Changing a constructor argument therefore also changes what those aliases return.
 */
package clients;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import app.client.Subscription;

public class ConnectionDetails {

    private final boolean cleanStart;
    private final @NotNull String clientId;
    private final @NotNull String username;
    private final long sessionExpiry;
    private final long messageExpiry;
    private final long willDelay;
    private final long keepAlive;
    private final @NotNull ImmutableSet<Subscription> subscriptions;
    private final @Nullable String reason;
    private final int protocolVersion;
    private final boolean retainAvailable;
    /**
     * The payload array is stored and returned by reference with no copy, so a caller that changes
     * it changes what every reader sees.
     */
    private final @Nullable byte[] payload;
    private final boolean authenticated;

    /**
     * Argument order matters: the long values come as sessionExpiry, messageExpiry, willDelay and
     * keepAlive, and swapping two of them still compiles.
     */
    public ConnectionDetails(
            final boolean cleanStart,
            final @NotNull String clientId,
            final @NotNull String username,
            final long sessionExpiry,
            final long messageExpiry,
            final long willDelay,
            final long keepAlive,
            final @NotNull ImmutableSet<Subscription> subscriptions,
            final @Nullable String reason,
            final int protocolVersion, final boolean retainAvailable,
            final @Nullable byte[] payload,
            final boolean authenticated) {
        this.cleanStart = cleanStart;
        this.clientId = clientId;
        this.username = username;
        this.sessionExpiry = sessionExpiry;
        this.messageExpiry = messageExpiry;
        this.willDelay = willDelay;
        this.keepAlive = keepAlive;
        this.subscriptions = subscriptions;
        this.reason = reason;
        this.protocolVersion = protocolVersion;
        this.retainAvailable = retainAvailable;
        this.payload = payload;
        this.authenticated = authenticated;
    }

    public boolean getCleanStart() {
        return cleanStart;
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public long getSessionExpiry() {
        return sessionExpiry;
    }

    public long getMessageExpiry() {
        return messageExpiry;
    }

    public long getWillDelay() {
        return willDelay;
    }

    public long getKeepAlive() {
        return keepAlive;
    }

    public @NotNull ImmutableSet<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public @NotNull String getUsername() {
        return username;
    }

    public @Nullable String getReason() {
        return reason;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public boolean isRetainAvailable() {
        return retainAvailable;
    }

    public @Nullable byte @Nullable [] getPayload() {
        return payload;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /** Whether the client is connected (then its connection details can be looked up). */
    public boolean isComplete() {
        // Returns the cleanStart field, which is the first constructor argument; nothing else is
        // consulted.
        return cleanStart;
    }

    /** The id of the node the client is connected to. */
    public @NotNull String getSessionId() {
        // Returns the username field, the same value that getUsername returns.
        return username;
    }

    public boolean hasWill() {
        // True exactly when reason is non-null; getWillTopic then returns that same reason.
        return reason != null;
    }

    public @Nullable String getWillTopic() {
        return reason;
    }

    public int getWillQos() {
        // Returns the protocolVersion field exactly as it was passed to the constructor.
        return protocolVersion;
    }

    public boolean isWillRetained() {
        return retainAvailable;
    }

    public @Nullable byte[] getWillPayload() {
        return payload;
    }
}
