/*
 * Tracks the Netty channel that each locally connected client id uses and passes queue operations
 * through to the client queue persistence and the queued message store. Channels sit in one
 * concurrent map keyed by client id: register and bind overwrite the entry, while unbind and
 * onChannelClosed remove it only if it still holds the given channel, so a late close of an old
 * channel leaves a newer one in place. Batch reads fetch from the async persistence and turn the
 * messages into result holders; the other queue operations return the store's futures unchanged.
 */
package clients;

import client.ClientRef;
import clientqueue.AsyncPersistence;
import clientqueue.QueuedMessageStore;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import io.netty.channel.Channel;
import message.Message2;
import publish.PublishMessage;
import publish2.ClientRegistry;
import replication.queue.BooleanValueHolder;
import replication.queue.PublishMessageList;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The clients of this node that have a channel, with access to their queues in the client queue
 * persistence.
 */
public class ClientRegistryImpl implements ClientRegistry {

    /**
     * Concurrent because registration, close callbacks and lookups can arrive on different
     * threads; like any ConcurrentHashMap it rejects null keys and values.
     */
    private final @NotNull Map<String, Channel> channels = new ConcurrentHashMap<>();
    private final @NotNull AsyncPersistence queues;
    private final @NotNull QueuedMessageStore queuedMessages;

    public ClientRegistryImpl(final @NotNull AsyncPersistence queues, final @NotNull QueuedMessageStore queuedMessages) {
        this.queues = queues;
        this.queuedMessages = queuedMessages;
    }

    @Override
    public void registerClient(final @NotNull String clientId, final @NotNull Channel channel) {
        // Replaces any channel already held for the id without closing it.
        channels.put(clientId, channel);
    }

    @Override
    public void unregisterClient(final @NotNull String clientId) {
        channels.remove(clientId);
    }

    @Override
    public void bindChannel(final @NotNull String clientId, final @NotNull Channel channel) {
        channels.put(clientId, channel);
    }

    @Override
    public void unbindChannel(final @NotNull String clientId, final @NotNull Channel channel) {
        // The two-argument remove drops the mapping only while it still points at this channel, so
        // unbinding the old channel after a reconnect keeps the new one.
        channels.remove(clientId, channel);
    }

    @Override
    public void disconnectClient(final @NotNull String clientId) {
        final Channel channel = channels.get(clientId);
        if (channel != null) {
            // Closing is asynchronous and does not touch the map; the entry stays until
            // onChannelClosed removes it.
            channel.close();
        }
    }

    @Override
    public void onChannelClosed(final @NotNull String clientId, final @NotNull Channel channel) {
        // remove(key, value) succeeds once per channel, so the disconnect is reported once, and
        // not at all when a newer channel already replaced this one.
        if (channels.remove(clientId, channel)) {
            queues.clientDisconnected(clientId, false);
        }
    }

    @Override
    public @NotNull ListenableFuture<PublishMessageList> readPublishBatch(final @NotNull String clientId, final int count) {
        // Keeps only the PublishMessage entries, in fetch order, so the list can be shorter than
        // what was fetched: a fetch of publish, pubrel, publish gives a list of two. The filter
        // runs on the thread that completes the fetch.
        return Futures.transform(queues.fetchRange(clientId, Long.MAX_VALUE, count), messages -> {
            final ImmutableList.Builder<PublishMessage> publishes = ImmutableList.builder();
            for (final Message2 message : messages) {
                if (message instanceof PublishMessage) {
                    publishes.add((PublishMessage) message);
                }
            }
            return new PublishMessageList(publishes.build());
        }, MoreExecutors.directExecutor());
    }

    /** Whether pubrels are among the client's next count queued messages. */
    @Override
    public @NotNull ListenableFuture<BooleanValueHolder> readPubrelBatch(final @NotNull String clientId, final int count) {
        // True as soon as any fetched message is not a PublishMessage; an empty fetch gives false.
        return Futures.transform(queues.fetchRange(clientId, Long.MAX_VALUE, count),
                messages -> new BooleanValueHolder(messages.stream().anyMatch(message -> !(message instanceof PublishMessage))),
                MoreExecutors.directExecutor());
    }

    @Override
    public @NotNull ListenableFuture<Void> removeSubscription(final @NotNull String clientId, final @NotNull String messageId) {
        // Delegates the removal to the queued message store with the message id and a fresh
        // ClientRef.
        return queuedMessages.removeQueuedMessages(clientId, messageId, new ClientRef());
    }

    @Override
    public @NotNull ListenableFuture<Void> clearQueue(final @NotNull String clientId, final int count) {
        // Returns the persistence's clear future for the client, so callers see it complete or
        // fail with that call.
        return queues.clear(clientId, false);
    }

    /**
     * Stores a pubrel restored from a backup: the packet id, whether it came from a retained
     * message, its timestamp and expiry (callers: app/backup4/XmlEntityImporter).
     */
    @Override
    public @NotNull ListenableFuture<Void> addSession(final @NotNull String clientId, final int receiveMaximum, final @Nullable Boolean cleanStart,
                                                      final @Nullable Long sessionExpiry, final @Nullable Long willDelay) {
        // Forwards the session settings to the queued message store with null in the slot after
        // receiveMaximum and a fresh ClientRef.
        return queuedMessages.storeSession(clientId, receiveMaximum, null, new ClientRef(), cleanStart, sessionExpiry, willDelay);
    }

    @Override
    public @NotNull ListenableFuture<Void> removeSharedSubscription(final @NotNull String clientId, final @NotNull String sharedKey) {
        return queues.removeShared(clientId, sharedKey);
    }
}
