/*
 * Immutable view of one client for the dashboard, holding the client id, connection flag, IP
 * address, username and password, and sorted by client id. It converts from PersistedClient by
 * keeping these five values and dropping the expiry fields, and it compares by all five.
 */
package clients;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import dashboard.DashboardItem;

import java.util.Objects;

public class ClientInfo implements DashboardItem {

    private final @NotNull String clientId;
    private final boolean connected;
    private final @NotNull String ipAddress;
    private final @Nullable String username;
    private final @Nullable String password;

    /**
     * Mind the parameter order: password comes before username, the same as in fromPersistedClient
     * and in PersistedClient's seven-argument constructor.
     */
    public ClientInfo(
            final @NotNull String clientId, final boolean connected,
            final @NotNull String ipAddress, final @Nullable String password,
            final @Nullable String username) {
        this.clientId = clientId;
        this.connected = connected;
        this.ipAddress = ipAddress;
        this.password = password;
        this.username = username;
    }

    /**
     * A null input yields null rather than an exception. Otherwise the five shared fields are
     * copied across and session and message expiry are left behind, so converting back gives null
     * expiries.
     */
    public static @Nullable ClientInfo fromPersistedClient(final @Nullable PersistedClient clientInfo) {
        if (clientInfo == null) {
            return null;
        }
        return new ClientInfo(
                clientInfo.getClientId(), clientInfo.isConnected(),
                clientInfo.getIpAddress(), clientInfo.getPassword(),
                clientInfo.getUsername());
    }

    public @NotNull String getClientId() {
        return clientId;
    }

    public boolean isConnected() {
        return connected;
    }

    public @NotNull String getIpAddress() {
        return ipAddress;
    }

    public @Nullable String getUsername() {
        return username;
    }

    public @Nullable String getPassword() {
        return password;
    }

    @Override
    public boolean equals(final @Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ClientInfo other = (ClientInfo) o;
        // Equality covers all five fields, so two entries with the same client id but a different
        // IP address or connection state count as distinct in a set.
        return connected == other.connected &&
                Objects.equals(clientId, other.clientId) &&
                Objects.equals(ipAddress, other.ipAddress) &&
                Objects.equals(username, other.username) &&
                Objects.equals(password, other.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientId, connected, ipAddress, username, password);
    }

    @Override
    public @NotNull Comparable getSortKey() {
        return getClientId();
    }
}
