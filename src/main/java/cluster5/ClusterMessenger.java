/*
 * Declares the cluster messaging operations run over a JGroups channel. initialize receives the
 * message handler and the MessageDispatcher that requests go through. The send methods are generic
 * over a request type RQ and a response type RS, and Factory<RS, RQ> builds the responses. Other
 * methods answer questions about membership, keys, the local node and the view. accepts,
 * isReachable and hasKey form a chain of default methods, so overriding one changes the answers of
 * the ones above it.
 */
package cluster5;

import request.ClusterMessage;
import request.RequestExecution;
import request.WrappableRequest;
import request.WrappedRequestExecution;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.blocks.MessageDispatcher;

/**
 * Abstraction for cluster messaging operations over a JGroups channel.
 */
public interface ClusterMessenger {

    /**
     * Can throw any checked exception, so callers must handle failure before calling start.
     */
    void initialize(@NotNull ClusterMessageHandler clusterMessageHandler, @NotNull MessageDispatcher messageDispatcher) throws Exception;

    /**
     * Turns a JGroups address back into the string cluster id. The result is declared non-null.
     */
    @NotNull
    String resolveClusterId(@NotNull Address node);

    void start();

    boolean isConnected();

    /**
     * Returns a void future, so the caller learns of completion but gets no response value. The
     * sync flag is passed to the implementation.
     */
    @NotNull
    <RS, RQ extends ClusterMessage> ListenableFuture<Void> sendRequest(@NotNull final RQ request, @NotNull final Class<RS> responseClass, @NotNull final Factory<RS, RQ> responseFactory, final boolean sync);

    /**
     * Like sendRequest, but with an optional callback for the RS response. The callback may be
     * null.
     */
    @NotNull
    <RS, RQ extends ClusterMessage> ListenableFuture<Void> sendRequestWithCallback(@NotNull final RQ request, @NotNull final Class<RS> responseClass, @NotNull final Factory<RS, RQ> responseFactory, final boolean sync, final @Nullable ResponseCallback<RS> callback);

    /**
     * Adds an executor parameter for the implementation. Which work runs on it is not set by this
     * signature.
     */
    @NotNull
    <RS, RQ extends ClusterMessage> ListenableFuture<Void> sendRequestWithCallbackAndExecutor(@NotNull final RQ request, @NotNull final Class<RS> responseClass, @NotNull final Factory<RS, RQ> responseFactory, final boolean sync, final @Nullable ResponseCallback<RS> callback, final @NotNull ExecutorService executor);

    /**
     * Collects responses of type RS from the cluster into one list inside the returned future.
     */
    @NotNull <RS, RQ extends ClusterMessage> ListenableFuture<List<RS>> sendRequestToAll(final @NotNull RQ request, final @NotNull Class<RS> responseClass, final @NotNull Factory<RS, RQ> responseFactory, final boolean sync);

    /**
     * Unlike sendRequestToAll, this yields no list. It returns a void future and takes an optional
     * callback and an executor.
     */
    @NotNull <RS, RQ extends ClusterMessage> ListenableFuture<Void> sendRequestToAllWithCallback(final @NotNull RQ request, final @NotNull Class<RS> responseClass, final @NotNull Factory<RS, RQ> responseFactory, final boolean sync, final @Nullable ResponseCallback<RS> callback, final @NotNull ExecutorService executor);

    /**
     * The compiler picks this overload over the ClusterMessage one from the request's static type.
     * It returns a WrappedRequestExecution, not a plain RequestExecution.
     */
    @NotNull
    <RS, RQ extends WrappableRequest<RQ>> WrappedRequestExecution<RS, RQ> sendRequestAsync(@NotNull final RQ request, @NotNull String originatorId, @NotNull final Class<RS> responseClass);

    @NotNull
    <RS, RQ extends WrappableRequest<RQ>> WrappedRequestExecution<RS, RQ> sendRequestAsyncWithExecutor(@NotNull final RQ request, @NotNull String originatorId, @NotNull final Class<RS> responseClass, final @NotNull Executor executor);

    /**
     * Used for ClusterMessage requests and returns a RequestExecution tied to originatorId.
     */
    @NotNull
    <RS, RQ extends ClusterMessage> RequestExecution<RS, RQ> sendRequestAsync(@NotNull final RQ request, @NotNull String originatorId, @NotNull final Class<RS> responseClass);

    @NotNull
    <RS, RQ extends ClusterMessage> RequestExecution<RS, RQ> sendRequestAsyncWithExecutor(@NotNull final RQ request, @NotNull String originatorId, @NotNull final Class<RS> responseClass, final @NotNull Executor executor);

    /**
     * The target address is declared nullable, unlike the string node ids used elsewhere.
     */
    @NotNull
    <RS, RQ extends ClusterMessage> RequestExecution<RS, RQ> sendRequestToAddress(@NotNull final RQ request, final @Nullable Address nodeAddress, @NotNull final Class<RS> responseClass, final @NotNull Executor executor);

    /**
     * maxNumOfKeys caps how many keys come back for the given key type.
     */
    @NotNull
    Set<String> queryKeys(@NotNull final String keyType, int maxNumOfKeys);

    /**
     * Adds the allowNewestData flag to queryKeys.
     */
    @NotNull
    Set<String> queryKeysWithFlag(@NotNull final String keyType, int maxNumOfKeys, boolean allowNewestData);

    /**
     * Also adds readBackups, making this the most detailed of the three overloads.
     */
    @NotNull
    Set<String> queryKeysWithFlags(@NotNull final String keyType, int maxNumOfKeys, boolean allowNewestData, final boolean readBackups);

    public boolean hasKey(final @NotNull String key);

    /**
     * Whether the node is a member of the current view.
     */
    default boolean isReachable(final @NotNull String nodeId) {
        // Delegates to hasKey, so overriding hasKey changes both this result and accepts.
        return hasKey(nodeId);
    }

    /**
     * Whether requests to the node can still be sent: it is a member of the current view.
     */
    default boolean accepts(final @NotNull String nodeId) {
        // Adds no check of its own, so accepts returns true exactly when isReachable does.
        return isReachable(nodeId);
    }

    @NotNull Set<String> getMembers();

    /**
     * May return null when no address is known for the given id.
     */
    public @Nullable Address lookupAddress(final @NotNull String clientId);

    public @Nullable String getLocalNodeId();

    public @NotNull String getClusterName();

    public @Nullable JChannel getChannel();

    public boolean isLeader();

    /**
     * A numeric id for the current view.
     */
    public long getViewId();

    boolean isClustered();
}
