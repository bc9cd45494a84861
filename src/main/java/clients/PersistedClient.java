/*
 * Client record as written to and read from the client store: id, connection flag, IP address,
 * optional credentials, and optional session and message expiry. The two shorter constructors
 * delegate to the seven-argument one and pass null for what they omit. fromClientInfo converts the
 * dashboard form with both expiries null. Sorting uses the client id, while equality and hashing
 * cover all seven fields.
 */
package clients;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import dashboard.DashboardItem;

import java.util.Objects;

public class PersistedClient implements DashboardItem {

    private final @NotNull String clientId;
    private final boolean connected;
    private final @NotNull String ipAddress;
    private final @Nullable String username;
    private final @Nullable String password;
    private final @Nullable Long messageExpiry;
    /**
     * The only mutable field. It takes part in equals and hashCode, so set it before the object
     * goes into a hash-based set, or lookups there will no longer find it.
     */
    private @Nullable Long sessionExpiry;

    public PersistedClient(final @NotNull String clientId,
                           final boolean connected,
                           final @NotNull String ipAddress) {
        // Credentials and both expiries become null.
        this(clientId, connected, ipAddress, null, null, null, null);
    }

    /**
     * sessionExpiry comes before messageExpiry, the same order as in the seven-argument form; both
     * are boxed Long, so either can be null.
     */
    public PersistedClient(final @NotNull String clientId,
                           final boolean connected,
                           final @NotNull String ipAddress,
                           final @Nullable Long sessionExpiry,
                           final @Nullable Long messageExpiry) {
        this(clientId, connected, ipAddress, null, null, sessionExpiry, messageExpiry);
    }

    /**
     * Password comes before username, the reverse of the order in which the fields are declared.
     */
    public PersistedClient(final @NotNull String clientId,
                           final boolean connected,
                           final @NotNull String ipAddress,
                           final @Nullable String password,
                           final @Nullable String username,
                           final @Nullable Long sessionExpiry,
                           final @Nullable Long messageExpiry) {
        this.clientId = clientId;
        this.connected = connected;
        this.ipAddress = ipAddress;
        this.password = password;
        this.username = username;
        this.sessionExpiry = sessionExpiry;
        this.messageExpiry = messageExpiry;
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * A null input gives a null result. ClientInfo carries no expiry, so both expiry fields start
     * null, and a round trip back to ClientInfo keeps the other five values.
     */
    public static @Nullable PersistedClient fromClientInfo(final @Nullable ClientInfo clientInfo) {
        if (clientInfo == null) {
            return null;
        }
        return new PersistedClient(clientInfo.getClientId(), clientInfo.isConnected(),
                clientInfo.getIpAddress(), clientInfo.getPassword(), clientInfo.getUsername(),
                null, null);
    }

    public @NotNull String getIpAddress() {
        return ipAddress;
    }

    /** The node the client is connected to, which the third constructor argument gives. */
    public @NotNull String getNode() {
        // Returns the ipAddress field, identical to what getIpAddress returns.
        return ipAddress;
    }

    public @Nullable String getUsername() {
        return username;
    }

    public @Nullable String getPassword() {
        return password;
    }

    public @Nullable Long getSessionExpiry() {
        return sessionExpiry;
    }

    public void setSessionExpiry(final @NotNull Long sessionExpiry) {
        this.sessionExpiry = sessionExpiry;
    }

    public @Nullable Long getMessageExpiry() {
        return messageExpiry;
    }

    @Override
    public boolean equals(final @Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final PersistedClient other = (PersistedClient) o;
        // Two records that differ only in expiry are unequal here, whereas the matching ClientInfo
        // values would be equal.
        return connected == other.connected &&
                Objects.equals(clientId, other.clientId) &&
                Objects.equals(ipAddress, other.ipAddress) &&
                Objects.equals(username, other.username) &&
                Objects.equals(password, other.password) &&
                Objects.equals(sessionExpiry, other.sessionExpiry) &&
                Objects.equals(messageExpiry, other.messageExpiry);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                clientId,
                connected,
                ipAddress,
                username,
                password,
                sessionExpiry,
                messageExpiry);
    }

    @Override
    public @NotNull Comparable getSortKey() {
        return getClientId();
    }
}
