/*
 * Delivers each cluster request from JGroups to the handler registered for its class.
 * handle(Message, Response) wraps the JGroups response in a JGroupsResponseCallback, deserializes
 * the payload and resolves the sender's address to a cluster id, then passes all three to
 * dispatch. Handlers are added through register and registerAll, and each request class maps to
 * one handler. setMessenger must run first: until then incoming requests get no reply at all.
 * setNodeStates is a separate path that copies node states into the ClusterManager.
 */
package cluster5;

import cluster4.ClusterManager;
import cluster4.ClusterNodeState;

import codec.ByteSerializer;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import handler.RequestHandler;

import org.jgroups.Message;
import org.jgroups.blocks.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import request.ClusterMessage;

import responses.JGroupsResponseCallback;
import responses.ResponseCallback;
import responses.ResponseStatus;

import app.cluster4.ClusterContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each cluster request this node receives to the handler registered for its class and
 * answers through the JGroups response; keeps the node states another node reported.
 */
@Singleton
public class ClusterMessageHandler implements org.jgroups.blocks.RequestHandler {

    private static final @NotNull Logger log = LoggerFactory.getLogger(ClusterMessageHandler.class);

    /**
     * Keyed by exact class: a subclass of a registered request class finds no handler. Registering
     * a class again replaces its earlier handler.
     */
    private final @NotNull Map<Class<? extends ClusterMessage>, RequestHandler<?>> handlers = new ConcurrentHashMap<>();
    private final @NotNull ClusterManager clusterManager;
    private final @NotNull ByteSerializer serializer;
    /**
     * Volatile so that the messenger set on one thread is seen by the JGroups threads calling
     * handle; null until setMessenger runs.
     */
    private volatile @Nullable ClusterMessenger messenger;

    @Inject
    public ClusterMessageHandler(final @NotNull ClusterManager clusterManager, final @NotNull ClusterContext clusterContext) {
        this.clusterManager = clusterManager;
        this.serializer = clusterContext.getSerializer();
    }

    void setMessenger(final @NotNull ClusterMessenger messenger) {
        this.messenger = messenger;
    }

    public void register(final @NotNull Class<? extends ClusterMessage> requestClass, final @NotNull RequestHandler<?> handler) {
        handlers.put(requestClass, handler);
    }

    public void registerAll(final @NotNull Map<Class<? extends ClusterMessage>, ? extends RequestHandler<?>> requestHandlers) {
        handlers.putAll(requestHandlers);
    }

    public @Nullable RequestHandler<?> getHandler(final @NotNull Class<?> requestClass) {
        return handlers.get(requestClass);
    }

    /**
     * Takes over the node states fetched from the coordinator while joining.
     */
    @SuppressWarnings("rawtypes")
    public void setNodeStates(final @NotNull Map nodeStates) {
        // The map is raw: an entry whose key is not a String or whose value is not a
        // ClusterNodeState is skipped without a log line.
        for (final Object entry : nodeStates.entrySet()) {
            final Map.Entry state = (Map.Entry) entry;
            if (state.getKey() instanceof String && state.getValue() instanceof ClusterNodeState) {
                clusterManager.setNodeState((String) state.getKey(), (ClusterNodeState) state.getValue());
            }
        }
    }

    /**
     * Dispatches a request to its handler; a request without handler or whose handler fails is
     * answered FAILED.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void dispatch(final @NotNull ClusterMessage request, final @NotNull ResponseCallback response, final @NotNull String sender) {
        // Looks up request.getClass() itself, matching how the map is keyed.
        final RequestHandler handler = handlers.get(request.getClass());
        if (handler == null) {
            log.warn("No handler for cluster request {} from node {}", request.getRequestType(), sender);
            response.reply(ResponseStatus.FAILED);
            return;
        }
        try {
            // On success dispatch sends nothing itself; the handler replies through the callback,
            // possibly after it has returned.
            handler.handle(request, response, sender);
        } catch (final RuntimeException e) {
            log.error("Handling cluster request {} from node {} failed", request.getRequestType(), sender, e);
            response.reply(ResponseStatus.FAILED);
        }
    }

    @Override
    public Object handle(final @NotNull Message msg) throws Exception {
        // JGroups must use the two-argument handle instead; a synchronous call fails at once.
        throw new UnsupportedOperationException("cluster requests are answered asynchronously");
    }

    @Override
    public void handle(final @NotNull Message msg, final @NotNull Response response) throws Exception {
        final ClusterMessenger clusterMessenger = messenger;
        // Before setMessenger the request is dropped and the sender gets no answer.
        if (clusterMessenger == null) {
            return;
        }
        final JGroupsResponseCallback callback = new JGroupsResponseCallback(serializer, clusterMessenger, response, msg);
        final Object request;
        try {
            // Only the message's own slice of the raw buffer, from its offset for its length, is
            // decoded.
            request = serializer.deserializeRange(msg.getRawBuffer(), msg.getOffset(), msg.getLength());
        } catch (final Exception e) {
            log.error("Could not read a cluster request from {}", msg.getSrc(), e);
            callback.reply(ResponseStatus.FAILED);
            return;
        }
        // A payload that decodes to null also fails this check, so it is answered FAILED as well.
        if (!(request instanceof ClusterMessage)) {
            log.error("Received a {} from {} which is no cluster request", request == null ? null : request.getClass(), msg.getSrc());
            callback.reply(ResponseStatus.FAILED);
            return;
        }
        // Handlers receive the sender as a cluster id, not as a JGroups address.
        dispatch((ClusterMessage) request, callback, clusterMessenger.resolveClusterId(msg.getSrc()));
    }
}
