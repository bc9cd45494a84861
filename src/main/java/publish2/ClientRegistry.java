package publish2;

import replication.queue.BooleanValueHolder;
import replication.queue.PublishMessageList;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import io.netty.channel.Channel;

/**
 * Registers clients and their channels and gives access to the clients' queues.
 */
public interface ClientRegistry {

    /**
     * Registers a client.
     *
     * @param clientId The clientId of the client
     * @param channel  The channel of the client
     */
    void registerClient(@NotNull String clientId, @NotNull Channel channel);

    /**
     * Unregisters a client.
     *
     * @param clientId The clientId of the client
     */
    void unregisterClient(@NotNull String clientId);

    /**
     * Binds a channel to a client.
     *
     * @param clientId The clientId of the client
     * @param channel  The channel to bind
     */
    void bindChannel(@NotNull String clientId, @NotNull Channel channel);

    /**
     * Unbinds a channel from a client.
     *
     * @param clientId The clientId of the client
     * @param channel  The channel to remove
     */
    void unbindChannel(@NotNull String clientId, @NotNull Channel channel);

    /**
     * Disconnects a client.
     *
     * @param clientId The clientId of the client
     */
    void disconnectClient(@NotNull String clientId);

    /**
     * Handles a closed channel of a client.
     *
     * @param clientId The clientId of the client
     * @param channel  The channel that has been closed
     */
    void onChannelClosed(@NotNull String clientId, @NotNull Channel channel);

    /**
     * Reads publish messages of a client.
     *
     * @param clientId The clientId of the client
     * @param count    The maximum number of publish messages to return
     * @return A {@link PublishMessageList} with the publish messages
     */
    @NotNull
    ListenableFuture<PublishMessageList> readPublishBatch(@NotNull String clientId, int count);

    /**
     * Reads pubrel messages of a client.
     *
     * @param clientId The clientId of the client
     * @param count    The maximum number of pubrel messages to return
     * @return A {@link BooleanValueHolder} with the result
     */
    @NotNull
    ListenableFuture<BooleanValueHolder> readPubrelBatch(@NotNull String clientId, int count);

    /**
     * Removes the entry with the given id of a client.
     *
     * @param clientId  The clientId of the client
     * @param messageId The message id
     * @return A future indicating the result of the removal
     */
    @NotNull
    ListenableFuture<Void> removeSubscription(@NotNull String clientId, @NotNull String messageId);

    /**
     * Clears the queue of a client.
     *
     * @param clientId The clientId of the client
     * @param count    The limit of messages
     * @return A future indicating the result of the clear operation
     */
    @NotNull
    ListenableFuture<Void> clearQueue(@NotNull String clientId, int count);

    /**
     * Adds or updates a session.
     *
     * @param clientId       The clientId of the client
     * @param receiveMaximum The Receive Maximum for the client
     * @param cleanStart     Whether this is a CONNECT with a clean start
     * @param sessionExpiry  The Session Expiry Interval
     * @param willDelay      The Will Delay Interval
     * @return A future indicating the result of the update
     */
    @NotNull
    ListenableFuture<Void> addSession(@NotNull String clientId, int receiveMaximum, @Nullable Boolean cleanStart, @Nullable Long sessionExpiry, @Nullable Long willDelay);

    /**
     * Removes a shared subscription
     *
     * @param clientId  The clientId of the client
     * @param sharedKey The key of the shared subscription
     * @return A future indicating the result of the removal
     */
    @NotNull
    ListenableFuture<Void> removeSharedSubscription(@NotNull String clientId, @NotNull String sharedKey);
}
