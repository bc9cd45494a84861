/*
 * Carries single requests and broadcasts over the node's message dispatcher. A request is
 * serialized, sent synchronously to one address with the configured timeout, and the reply comes
 * back as raw bytes (RawMarshaller). completeFromReply decodes those bytes into the value or error
 * of a SettableFuture. A request whose target id is this node skips the channel and goes straight
 * to the message handler. Broadcast variants take the current view's members, send to each through
 * the single-node path and combine the futures. initialize must run before sending: until it has
 * set the handler and dispatcher, remote requests fail at once as suspected.
 */
package cluster5;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;

import bucket.BucketRegistry;

import callback.FutureResponseCallback;
import callback.TargetedRequest;

import codec.ByteSerializer;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import config2.ConfigReader;
import config2.ConfigurationDefaults;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.SuspectedException;
import org.jgroups.View;
import org.jgroups.blocks.Marshaller;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.RequestOptions;
import org.jgroups.util.Buffer;
import org.jgroups.util.ByteArrayDataInputStream;
import org.jgroups.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qualifiers.ClusterStoreQualifier;

import request.ClusterMessage;
import request.RequestExecution;
import request.WrappableRequest;
import request.WrappedRequestExecution;

import responses.ResponseMessage;
import responses.ResponseStatus;

import failures.RequestTimeoutException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

/**
 * The cluster messenger over a JGroups channel and message dispatcher. Requests are encoded with
 * the program's Kryo catalogue; a request to this node itself is handled in place, without the
 * channel. Nodes are named by their cluster ids, which their addresses carry
 * (see {@link ClusterIdAddressGenerator}).
 */
@Singleton
public class JGroupsClusterMessenger implements ClusterMessenger {

    private static final @NotNull Logger log = LoggerFactory.getLogger(JGroupsClusterMessenger.class);

    private final @NotNull ClusterIdGenerator idGenerator;
    private final @NotNull ClusterIdAddressGenerator addressGenerator;
    private final @NotNull ByteSerializer serializer;
    private final @NotNull BucketRegistry storeBuckets;
    private final @NotNull String clusterName;
    /**
     * The setting "30" gives 30000 ms; a missing setting gives 100 s, that is 100000 ms; a
     * non-numeric value makes the constructor throw NumberFormatException.
     */
    private final long timeoutMillis;
    /**
     * Two daemon threads, handed to every RequestExecution and WrappedRequestExecution this class
     * creates, and shut down by stop.
     */
    private final @NotNull ListeningScheduledExecutorService scheduler;

    /**
     * Null until initialize; send handles a request to this node through it only when it is set.
     */
    private volatile @Nullable ClusterMessageHandler messageHandler;
    private volatile @Nullable MessageDispatcher dispatcher;
    /**
     * Consulted only by getMembers when there is no view.
     */
    private volatile boolean started;

    @Inject
    public JGroupsClusterMessenger(final @NotNull ClusterIdGenerator idGenerator,
                                   final @NotNull ClusterIdAddressGenerator addressGenerator,
                                   final @NotNull ClusterContext clusterContext,
                                   final @ClusterStoreQualifier @NotNull BucketRegistry storeBuckets,
                                   final @NotNull ConfigReader configReader) {
        this.idGenerator = idGenerator;
        this.addressGenerator = addressGenerator;
        this.serializer = clusterContext.getSerializer();
        this.storeBuckets = storeBuckets;
        final String name = configReader.getString(ConfigurationDefaults.clusterJgroupsClusterName);
        this.clusterName = name == null ? "cluster" : name;
        final String timeout = configReader.getString(ConfigurationDefaults.clusterRequestDefaultTimeout);
        // the setting is in seconds
        this.timeoutMillis = (timeout == null ? 100L : Long.parseLong(timeout.trim())) * 1000L;
        this.scheduler = MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(2,
                new ThreadFactoryBuilder().setDaemon(true).setNameFormat("cluster-retry-%d").build()));
    }

    /**
     * The name of the JGroups cluster the channel connects to.
     */
    public @NotNull String getJGroupsClusterName() {
        return clusterName;
    }

    @Override
    public void initialize(final @NotNull ClusterMessageHandler clusterMessageHandler, final @NotNull MessageDispatcher messageDispatcher) {
        this.messageHandler = clusterMessageHandler;
        this.dispatcher = messageDispatcher;
        // Gives the handler the messenger it needs, for example for the local dispatch in send.
        clusterMessageHandler.setMessenger(this);
        // replies arrive as the bytes the remote callback wrote; they are decoded here
        messageDispatcher.getCorrelator().setMarshaller(new RawMarshaller());
    }

    @Override
    public @NotNull String resolveClusterId(final @NotNull Address node) {
        // A UUID this generator knows maps back to its cluster id; any other address, or an
        // unknown UUID, falls back to the address's toString.
        if (node instanceof UUID) {
            final String id = addressGenerator.toClusterId((UUID) node);
            if (id != null) {
                return id;
            }
        }
        return node.toString();
    }

    @Override
    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
        // Stops every pending retry run on the shared scheduler.
        scheduler.shutdownNow();
    }

    @Override
    public boolean isConnected() {
        final JChannel channel = getChannel();
        // False before initialize, since there is then no dispatcher and so no channel, and false
        // after the channel is closed.
        return channel != null && channel.isConnected();
    }

    private @Nullable View view() {
        final JChannel channel = getChannel();
        return channel == null ? null : channel.getView();
    }

    // ------------------------------------------------------------------ sending

    private <RS> void completeFromReply(final @NotNull SettableFuture<RS> future, final @NotNull ClusterMessage request,
                                        final @NotNull Class<RS> responseClass, final @Nullable Object reply) {
        // Only byte arrays are deserialized; any other reply, null included, is used as it stands.
        try {
            final Object decoded = reply instanceof byte[] ? serializer.deserialize((byte[]) reply) : reply;
            if (decoded instanceof ResponseStatus) {
                final ResponseStatus status = (ResponseStatus) decoded;
                // An OK status carries no value, so the future completes with null; any other
                // status fails it with that status's exception.
                if (status == ResponseStatus.OK) {
                    future.set(null);
                } else {
                    future.setException(status.toException());
                }
            } else if (decoded instanceof ResponseMessage) {
                final ResponseMessage<?> message = (ResponseMessage<?>) decoded;
                if (message.getCode() == ResponseStatus.OK) {
                    future.set(responseClass.cast(message.getBody()));
                } else if (message.getErrorCode() != 0) {
                    future.setException(ResponseMessage.toException(request, message.getErrorCode(), message.getCode()));
                } else {
                    future.setException(message.getCode().toException());
                }
            } else {
                // A plain value must be of the response class; null passes the cast, while a value
                // of another type throws ClassCastException, which the catch turns into a failed
                // future.
                future.set(responseClass.cast(decoded));
            }
        } catch (final Throwable t) {
            // Catching every Throwable ensures a decoding or cast failure still completes the
            // future instead of leaving it pending forever.
            future.setException(t);
        }
    }

    /**
     * Sends the request to the node and returns the future of its answer.
     */
    private <RS> @NotNull ListenableFuture<RS> send(final @NotNull ClusterMessage request, final @Nullable String nodeId,
                                                    final @Nullable Address address, final @NotNull Class<RS> responseClass,
                                                    final @NotNull Executor executor) {
        // A call to this node runs the handler in place; a call to another node goes out over the
        // dispatcher, and its reply or failure completes the future on the given executor.
        final SettableFuture<RS> future = SettableFuture.create();
        final ClusterMessageHandler handler = messageHandler;
        // The local path needs both a matching id and a handler, so before initialize even a call
        // to this node takes the remote path, which then fails as suspected.
        if (nodeId != null && nodeId.equals(getClusterName()) && handler != null) {
            executor.execute(() -> {
                try {
                    handler.dispatch(request, new responses.FutureResponseCallback<>(future, request), getClusterName());
                } catch (final Throwable t) {
                    future.setException(t);
                }
            });
            return future;
        }
        final MessageDispatcher messageDispatcher = dispatcher;
        // No address means the id is not in the current view; then the future fails at once with a
        // SuspectedException naming the id, which may be null.
        if (address == null || messageDispatcher == null || !isConnected()) {
            future.setException(new SuspectedException(nodeId));
            return future;
        }
        try {
            final byte[] buffer = serializer.serialize(request);
            // SYNC waits for the one reply up to timeoutMillis; the completion is passed to the
            // executor, so with a direct executor it runs on the thread that completed the JGroups
            // future.
            messageDispatcher.<Object>sendMessageWithFuture(address, new Buffer(buffer), RequestOptions.SYNC().timeout(timeoutMillis))
                    .whenComplete((reply, throwable) -> executor.execute(() -> {
                        if (throwable == null) {
                            completeFromReply(future, request, responseClass, reply);
                        } else {
                            // A SuspectedException is kept as it is; any other failure is
                            // unwrapped to its cause when it has one, so a wrapped
                            // TimeoutException becomes a RequestTimeoutException for the request's
                            // type.
                            final Throwable cause = throwable.getCause() != null && !(throwable instanceof SuspectedException) ? throwable.getCause() : throwable;
                            future.setException(cause instanceof TimeoutException ? new RequestTimeoutException(request.getRequestType()) : cause);
                        }
                    }));
        } catch (final Exception e) {
            // A serialization error or a failure to send fails the future directly.
            future.setException(e);
        }
        return future;
    }

    @Override
    public <RS, RQ extends WrappableRequest<RQ>> @NotNull WrappedRequestExecution<RS, RQ> sendRequestAsync(final @NotNull RQ request, final @NotNull String originatorId, final @NotNull Class<RS> responseClass) {
        return sendRequestAsyncWithExecutor(request, originatorId, responseClass, MoreExecutors.directExecutor());
    }

    @Override
    public <RS, RQ extends WrappableRequest<RQ>> @NotNull WrappedRequestExecution<RS, RQ> sendRequestAsyncWithExecutor(final @NotNull RQ request, final @NotNull String originatorId, final @NotNull Class<RS> responseClass, final @NotNull Executor executor) {
        // The request's own wrapper goes to the WrappedRequestExecution along with the future.
        final TargetedRequest<RQ> wrapper = request.getRequestWrapper();
        final ListenableFuture<RS> future = send(request, originatorId, lookupAddress(originatorId), responseClass, executor);
        return new WrappedRequestExecution<>(future, originatorId, this, wrapper, scheduler, scheduler);
    }

    @Override
    public <RS, RQ extends ClusterMessage> @NotNull RequestExecution<RS, RQ> sendRequestAsync(final @NotNull RQ request, final @NotNull String originatorId, final @NotNull Class<RS> responseClass) {
        return sendRequestAsyncWithExecutor(request, originatorId, responseClass, MoreExecutors.directExecutor());
    }

    @Override
    public <RS, RQ extends ClusterMessage> @NotNull RequestExecution<RS, RQ> sendRequestAsyncWithExecutor(final @NotNull RQ request, final @NotNull String originatorId, final @NotNull Class<RS> responseClass, final @NotNull Executor executor) {
        final ListenableFuture<RS> future = send(request, originatorId, lookupAddress(originatorId), responseClass, executor);
        return new RequestExecution<>(future, originatorId, this, request, scheduler, scheduler);
    }

    @Override
    public <RS, RQ extends ClusterMessage> @NotNull RequestExecution<RS, RQ> sendRequestToAddress(final @NotNull RQ request, final @Nullable Address nodeAddress, final @NotNull Class<RS> responseClass, final @NotNull Executor executor) {
        // A null address gives a null id, so send fails with SuspectedException and the execution
        // is labelled with "".
        final String nodeId = nodeAddress == null ? null : resolveClusterId(nodeAddress);
        final ListenableFuture<RS> future = send(request, nodeId, nodeAddress, responseClass, executor);
        return new RequestExecution<>(future, nodeId == null ? "" : nodeId, this, request, scheduler, scheduler);
    }

    /**
     * Sends the request to every member, each answer going to its own callback from the factory.
     */
    private <RS, RQ extends ClusterMessage> @NotNull List<ListenableFuture<RS>> sendToMembers(final @NotNull RQ request, final @NotNull Class<RS> responseClass,
                                                                                          final @NotNull Factory<RS, RQ> responseFactory,
                                                                                          final @Nullable ResponseCallback<RS> callback,
                                                                                          final @NotNull Executor executor) {
        final List<ListenableFuture<RS>> futures = new ArrayList<>();
        // The member set is read once, so a node joining during the loop is not asked; with no
        // view and the messenger started, the set is just this node.
        for (final String member : getMembers()) {
            // A fresh callback from the factory for each member, so no two members' answers share
            // one callback.
            final FutureResponseCallback<RS, RQ> responseCallback = responseFactory.get();
            final ListenableFuture<RS> future = sendRequestAsyncWithExecutor(request, member, responseClass, executor).submit(responseCallback, executor);
            if (callback != null) {
                future.addListener(() -> {
                    try {
                        // Futures.getDone throws when the request failed, so the callback hears
                        // only from members that answered; failures are logged at debug.
                        callback.onResponse(member, Futures.getDone(future));
                    } catch (final Exception e) {
                        log.debug("Request {} to node {} failed", request.getRequestType(), member, e);
                    }
                }, executor);
            }
            futures.add(future);
        }
        return futures;
    }

    private static @NotNull ListenableFuture<Void> allDone(final @NotNull List<? extends ListenableFuture<?>> futures) {
        // Fails as soon as any member's future fails; an empty list completes at once with null.
        return Futures.whenAllSucceed(futures).call(() -> null, MoreExecutors.directExecutor());
    }

    @Override
    public <RS, RQ extends ClusterMessage> @NotNull ListenableFuture<Void> sendRequest(final @NotNull RQ request, final @NotNull Class<RS> responseClass, final @NotNull Factory<RS, RQ> responseFactory, final boolean sync) {
        return allDone(sendToMembers(request, responseClass, responseFactory, null, MoreExecutors.directExecutor()));
    }

    @Override
    public <RS, RQ extends ClusterMessage> @NotNull ListenableFuture<Void> sendRequestWithCallback(final @NotNull RQ request, final @NotNull Class<RS> responseClass, final @NotNull Factory<RS, RQ> responseFactory, final boolean sync, final @Nullable ResponseCallback<RS> callback) {
        return allDone(sendToMembers(request, responseClass, responseFactory, callback, MoreExecutors.directExecutor()));
    }

    @Override
    public <RS, RQ extends ClusterMessage> @NotNull ListenableFuture<Void> sendRequestWithCallbackAndExecutor(final @NotNull RQ request, final @NotNull Class<RS> responseClass, final @NotNull Factory<RS, RQ> responseFactory, final boolean sync, final @Nullable ResponseCallback<RS> callback, final @NotNull ExecutorService executor) {
        return allDone(sendToMembers(request, responseClass, responseFactory, callback, executor));
    }

    @Override
    public <RS, RQ extends ClusterMessage> @NotNull ListenableFuture<List<RS>> sendRequestToAll(final @NotNull RQ request, final @NotNull Class<RS> responseClass, final @NotNull Factory<RS, RQ> responseFactory, final boolean sync) {
        // Results come in the member set's order, and the combined future fails if any one member
        // fails.
        return Futures.allAsList(sendToMembers(request, responseClass, responseFactory, null, MoreExecutors.directExecutor()));
    }

    @Override
    public <RS, RQ extends ClusterMessage> @NotNull ListenableFuture<Void> sendRequestToAllWithCallback(final @NotNull RQ request, final @NotNull Class<RS> responseClass, final @NotNull Factory<RS, RQ> responseFactory, final boolean sync, final @Nullable ResponseCallback<RS> callback, final @NotNull ExecutorService executor) {
        return allDone(sendToMembers(request, responseClass, responseFactory, callback, executor));
    }

    // ------------------------------------------------------------------ membership

    @Override
    public @NotNull Set<String> queryKeys(final @NotNull String keyType, final int maxNumOfKeys) {
        final Set<String> nodes = new HashSet<>();
        // The registry is asked with the count less one, clamped at 0, and the result is then
        // capped at maxNumOfKeys: a count of 0 asks for 0 and returns an empty set.
        for (final String node : storeBuckets.nodesFor(keyType, Math.max(0, maxNumOfKeys - 1), false)) {
            if (nodes.size() < maxNumOfKeys) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    @Override
    public @NotNull Set<String> queryKeysWithFlag(final @NotNull String keyType, final int maxNumOfKeys, final boolean allowNewestData) {
        return queryKeys(keyType, maxNumOfKeys);
    }

    @Override
    public @NotNull Set<String> queryKeysWithFlags(final @NotNull String keyType, final int maxNumOfKeys, final boolean allowNewestData, final boolean readBackups) {
        return queryKeys(keyType, maxNumOfKeys);
    }

    @Override
    public boolean hasKey(final @NotNull String key) {
        // True when some member of the current view resolves to this id.
        return lookupAddress(key) != null;
    }

    @Override
    public @NotNull Set<String> getMembers() {
        final View view = view();
        if (view == null) {
            // With no view, a started messenger counts itself as the only member and a stopped one
            // counts none.
            return started ? ImmutableSet.of(getClusterName()) : ImmutableSet.of();
        }
        final ImmutableSet.Builder<String> members = ImmutableSet.builder();
        for (final Address member : view.getMembers()) {
            // Members keep the view's order, and the set drops any id that two addresses resolve
            // to.
            members.add(resolveClusterId(member));
        }
        return members.build();
    }

    @Override
    public @Nullable Address lookupAddress(final @NotNull String clientId) {
        // A linear scan that resolves each member; null when there is no channel, no view, or no
        // member with that id.
        final View view = view();
        if (view == null) {
            return null;
        }
        for (final Address member : view.getMembers()) {
            if (clientId.equals(resolveClusterId(member))) {
                return member;
            }
        }
        return null;
    }

    /**
     * The id of the view's coordinator, the node that is asked when joining; null without a view.
     */
    @Override
    public @Nullable String getLocalNodeId() {
        final View view = view();
        // JGroups makes the first member of the view its coordinator, so this is the id of the
        // oldest member.
        return view == null || view.getCoord() == null ? null : resolveClusterId(view.getCoord());
    }

    /**
     * The id of this node.
     */
    @Override
    public @NotNull String getClusterName() {
        // Comes from the id generator and so is known even before the channel exists.
        return idGenerator.getClusterId();
    }

    @Override
    public @Nullable JChannel getChannel() {
        final MessageDispatcher messageDispatcher = dispatcher;
        // The channel is reached through the dispatcher, so it stays null until initialize has
        // run.
        return messageDispatcher == null ? null : messageDispatcher.getChannel();
    }

    /**
     * True while this node is alone in its view.
     */
    @Override
    public boolean isLeader() {
        final View view = view();
        // With no view this is also true; a view of 1 member gives true and a view of 3 gives
        // false.
        return view == null || view.size() <= 1;
    }

    @Override
    public long getViewId() {
        final View view = view();
        // 0 without a view; otherwise the view id's counter, which grows with each new view.
        return view == null ? 0 : view.getViewId().getId();
    }

    /**
     * True if this node coordinates the cluster's view.
     */
    @Override
    public boolean isClustered() {
        final JChannel channel = getChannel();
        final View view = view();
        // False before connect, when the channel has no address yet or no view.
        return channel != null && view != null && channel.getAddress() != null && channel.getAddress().equals(view.getCoord());
    }

    /**
     * Hands back a reply as the bytes the remote side wrote.
     */
    private static class RawMarshaller implements Marshaller {

        @Override
        public void objectToStream(final Object obj, final DataOutput out) throws IOException {
            // Replies are always the byte arrays the remote side produced; they are written
            // without a length, since the reader takes everything left in the buffer.
            final byte[] bytes = (byte[]) obj;
            out.write(bytes);
        }

        @Override
        public Object objectFromStream(final DataInput in) throws IOException {
            final ByteArrayDataInputStream input = (ByteArrayDataInputStream) in;
            // The remaining length is limit minus position, so a limit of 120 at position 20 reads
            // 100 bytes.
            final byte[] bytes = new byte[input.limit() - input.position()];
            input.readFully(bytes);
            return bytes;
        }
    }
}
