/*
 * Holds one client's connection as fixed values set once by the constructor and read back through
 * ClientConfig. Only the id, the connected flag, the optional value and the clean-start flag are
 * reached through the overridden getters; the address, user, expiry, keep alive, protocol and
 * listener stay in the object as given.
 */
package client;

import clientconfig.ClientConfig;
import com.google.common.base.Optional;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * What the traces, the packet log and the cluster know of one client's connection: its id,
 * whether it is connected, an optional value and whether it started clean, with the connection's
 * address, user, expiry, keep alive, protocol and listener where they are known.
 */
public class ClientConnection2 implements ClientConfig {

    /**
     * Never null by its annotation; it is the identity getClientId hands back, unchanged.
     */
    private final @NotNull String clientId;
    private final boolean connected;
    /**
     * May be null; getOptionalValue wraps it, so callers never see the null itself.
     */
    private final @Nullable String value;
    private final @Nullable String ipAddress;
    private final @Nullable String username;
    private final boolean cleanStart;
    /**
     * Boxed, so an unknown expiry or keep alive stays null instead of turning into zero.
     */
    private final @Nullable Long sessionExpiryInterval;
    private final @Nullable Integer keepAlive;
    private final @Nullable String protocolVersion;
    private final @Nullable String listener;

    /**
     * Stores each argument as it is: nothing is checked or copied, so a nullable argument stays
     * null.
     */
    public ClientConnection2(final @NotNull String clientId,
                             final boolean connected,
                             final @Nullable String value,
                             final @Nullable String ipAddress,
                             final @Nullable String username,
                             final boolean cleanStart,
                             final @Nullable Long sessionExpiryInterval,
                             final @Nullable Integer keepAlive,
                             final @Nullable String protocolVersion,
                             final @Nullable String listener) {
        this.clientId = clientId;
        this.connected = connected;
        this.value = value;
        this.ipAddress = ipAddress;
        this.username = username;
        this.cleanStart = cleanStart;
        this.sessionExpiryInterval = sessionExpiryInterval;
        this.keepAlive = keepAlive;
        this.protocolVersion = protocolVersion;
        this.listener = listener;
    }

    @Override
    public @NotNull String getClientId() {
        return clientId;
    }

    @Override
    public @NotNull Optional<String> getOptionalValue() {
        // Guava's Optional.fromNullable turns null into Optional.absent(), so the result is never
        // null: value null gives absent, value "x" gives Optional.of("x").
        return Optional.fromNullable(value);
    }

    @Override
    public boolean isCleanStart() {
        return cleanStart;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }
}
