/*
 * Holds the per-connection state of one client beside its netty channel, read and written by the
 * threads that handle that connection. Mutable fields are volatile, so a write on one thread is
 * seen by reads on others. The channel, connected listener, disconnect future and queue counter
 * are fixed at construction and handed out as the same shared objects. The state starts at
 * CONNECTING and changes through setClientState, which writes unconditionally, or
 * proposeClientState, which will not leave a disconnected state.
 */
package com.hivemq.bootstrap;

import app.listener.ConnectedListener;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.auth.parameter.OverloadProtectionThrottlingLevel;
import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The state of one client's network connection, kept with its channel.
 */
public class ClientConnection {

    private final @NotNull Channel channel;
    private final @Nullable ConnectedListener connectedListener;
    /**
     * Created with the connection; the getter hands out this one future, so completing it is
     * visible to every holder.
     */
    private final @NotNull SettableFuture<Void> disconnectFuture = SettableFuture.create();
    /**
     * The counter object itself is returned, so callers update it in place rather than through a
     * setter.
     */
    private final @NotNull AtomicInteger clientQueueEmpty = new AtomicInteger();

    /**
     * Volatile gives visibility only; a read followed by a write from another thread is not
     * atomic, which is why proposeClientState is synchronized.
     */
    private volatile @NotNull ClientState clientState = ClientState.CONNECTING;
    private volatile @Nullable String clientId;
    private volatile @Nullable String authUsername;
    private volatile boolean preventLwt;
    /**
     * Zero until the setter is called.
     */
    private volatile long clientSessionExpiryInterval;
    private volatile boolean readSuspended;
    private volatile @Nullable Integer initialReceiveBufferMaxSize;
    /**
     * Null until set; the same holds for the initial receive buffer size and the shard map.
     */
    private volatile @Nullable Integer keepAliveTimeout;
    private volatile @Nullable Map<String, Long> nonEmptySharedSubscriptionShards;
    private volatile @NotNull OverloadProtectionThrottlingLevel overloadProtectionThrottlingLevel =
            OverloadProtectionThrottlingLevel.DEFAULT;

    public ClientConnection(final @NotNull Channel channel, final @Nullable ConnectedListener connectedListener) {
        this.channel = channel;
        this.connectedListener = connectedListener;
    }

    public @NotNull Channel getChannel() {
        return channel;
    }

    public @Nullable ConnectedListener getConnectedListener() {
        return connectedListener;
    }

    public @NotNull SettableFuture<Void> getDisconnectFuture() {
        return disconnectFuture;
    }

    public @NotNull AtomicInteger getClientQueueEmpty() {
        return clientQueueEmpty;
    }

    public @NotNull ClientState getClientState() {
        return clientState;
    }

    /**
     * Overwrites the state even when it is already disconnected, and does not take the lock used
     * by proposeClientState.
     */
    public void setClientState(final @NotNull ClientState clientState) {
        this.clientState = clientState;
    }

    /**
     * Moves to the given state unless the connection is already disconnected.
     */
    public synchronized void proposeClientState(final @NotNull ClientState clientState) {
        // The check and the write happen under this object's lock, so two proposals cannot
        // interleave; from DISCONNECTED_BY_CLIENT a proposal of CONNECTED is ignored, while from
        // CONNECTING it is applied.
        if (!this.clientState.disconnected()) {
            this.clientState = clientState;
        }
    }

    public @Nullable String getClientId() {
        return clientId;
    }

    public void setClientId(final @Nullable String clientId) {
        this.clientId = clientId;
    }

    public @Nullable String getAuthUsername() {
        return authUsername;
    }

    public void setAuthUsername(final @Nullable String authUsername) {
        this.authUsername = authUsername;
    }

    public boolean isPreventLwt() {
        return preventLwt;
    }

    public void setPreventLwt(final boolean preventLwt) {
        this.preventLwt = preventLwt;
    }

    public long getClientSessionExpiryInterval() {
        return clientSessionExpiryInterval;
    }

    public void setClientSessionExpiryInterval(final long clientSessionExpiryInterval) {
        this.clientSessionExpiryInterval = clientSessionExpiryInterval;
    }

    public boolean isReadSuspended() {
        return readSuspended;
    }

    public void setReadSuspended(final boolean readSuspended) {
        this.readSuspended = readSuspended;
    }

    public @Nullable Integer getInitialReceiveBufferMaxSize() {
        return initialReceiveBufferMaxSize;
    }

    public void setInitialReceiveBufferMaxSize(final @Nullable Integer initialReceiveBufferMaxSize) {
        this.initialReceiveBufferMaxSize = initialReceiveBufferMaxSize;
    }

    public @Nullable Integer getKeepAliveTimeout() {
        return keepAliveTimeout;
    }

    public void setKeepAliveTimeout(final @Nullable Integer keepAliveTimeout) {
        this.keepAliveTimeout = keepAliveTimeout;
    }

    public @Nullable Map<String, Long> getNonEmptySharedSubscriptionShards() {
        return nonEmptySharedSubscriptionShards;
    }

    public void setNonEmptySharedSubscriptionShards(final @Nullable Map<String, Long> shards) {
        this.nonEmptySharedSubscriptionShards = shards;
    }

    public @NotNull OverloadProtectionThrottlingLevel getOverloadProtectionThrottlingLevel() {
        return overloadProtectionThrottlingLevel;
    }

    public void setOverloadProtectionThrottlingLevel(final @NotNull OverloadProtectionThrottlingLevel level) {
        this.overloadProtectionThrottlingLevel = level;
    }
}
