/*
 * Answers a notice that publishes are available for a client, based on whether this node holds
 * that client's channel. With no registered channel it replies NOT_RESPONSIBLE and sends a
 * client-disconnected request to the bucket that owns the client id. With a channel present it
 * bumps the connection's queue-empty counter; a closed channel then gets a plain success reply,
 * while an open one is first unregistered from the client registry and then answered. Exceptions
 * thrown inside the try become a FAILED reply plus an error log.
 */
package app.handler;

import app.cluster4.ClusterIdGenerator;
import app.runtime.ChannelAddresses;
import app.runtime.ConnectionAttributes;
import bucket.BucketRegistry;
import channel.ClientChannelRegistry;
import cluster5.ClusterMessenger;
import com.google.common.base.Preconditions;
import com.hivemq.bootstrap.ClientConnection;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import publish2.ClientRegistry;
import qualifiers.ClusterQualifier;
import replication.queue.PublishAvailableRequest;
import requesthandler.AbstractHandler;
import requesthandler.CallbackRequestHandler;
import responses.ResponseCallback;
import responses.ResponseStatus;
import session.request.ClientDisconnectedRequest;

import io.netty.channel.Channel;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishAvailableRequestHandler extends AbstractHandler implements CallbackRequestHandler<PublishAvailableRequest> {

    private static final Logger logger = LoggerFactory.getLogger(PublishAvailableRequestHandler.class);

    @NotNull
    private final ClientChannelRegistry connections;
    @NotNull
    private final ClientRegistry queue;
    @NotNull
    private final ClusterIdGenerator config;
    @NotNull
    private final BucketRegistry clientConfig;
    @NotNull
    private final ClusterMessenger sender;

    @Inject
    public PublishAvailableRequestHandler(
            @NotNull final ClientChannelRegistry connections,
            @NotNull final ClientRegistry queue,
            @NotNull final ClusterIdGenerator config,
            @ClusterQualifier @NotNull final BucketRegistry clientConfig,
            @NotNull final ClusterMessenger sender) {

        this.connections = connections;
        this.queue = queue;
        this.config = config;
        this.clientConfig = clientConfig;
        this.sender = sender;
    }

    @Override
    public void handle(@NotNull final PublishAvailableRequest request, @NotNull final ResponseCallback response, @NotNull final String senderClientId) {
        // These checks run before the try block, so a null argument throws NullPointerException to
        // the caller instead of producing a FAILED reply.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(senderClientId, "Sender must not be null");

        if (logger.isTraceEnabled()) {
            logger.trace("Received PublishAvailableRequest");
        }

        try {
            final String clientId = request.getClientId();
            final Channel channel = connections.getChannel(clientId);
            // A null channel means this node has no connection for the client id, so it declines
            // the request and reports the client as disconnected.
            if(channel == null){
                response.reply(ResponseStatus.NOT_RESPONSIBLE);
                // The disconnect request carries this node's cluster id from the id generator, the
                // flag true and Long.MAX_VALUE as given.
                final ClientDisconnectedRequest disconnectRequest = new ClientDisconnectedRequest(clientId, config.getClusterId(), true, Long.MAX_VALUE);
                // The target is the bucket that the cluster-qualified registry maps this client id
                // to. The future from sendRequestAsync is not kept, and the NOT_RESPONSIBLE reply
                // has already been sent before the send starts.
                sender.sendRequestAsync(disconnectRequest, clientConfig.getBucket(clientId), Void.class);
                return;
            }

            // Netty returns null for an attribute that was never set, so a channel without a
            // client connection makes the increment below throw, and the catch turns that into
            // FAILED.
            final ClientConnection clientConnection = channel.attr(ConnectionAttributes.CLIENT_CONNECTION).get();
            // The counter is bumped before the closed check, so requests for channels that are
            // already closed are counted too.
            clientConnection.getClientQueueEmpty().incrementAndGet();

            // A closed channel still gets a success reply, but the client is left registered in
            // the client registry.
            if (ChannelAddresses.isClosed(channel)) {
                response.reply();
                return; //early exit!
            }

            // Unregistering happens before the reply, so the sender sees success only after the
            // registry change is done.
            queue.unregisterClient(clientId);
            response.reply();

        } catch (final Exception e) {
            // Any exception from the steps above ends here: the callback gets FAILED and the
            // exception is logged with its stack trace.
            response.reply(ResponseStatus.FAILED);
            logger.error("Exception while procession publish available request", e);
        }
    }

}
