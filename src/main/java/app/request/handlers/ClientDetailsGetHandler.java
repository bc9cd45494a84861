/*
 * Serves connection details for one client only when this node holds a live channel for it. The
 * channel registry is consulted first. If the client has an active channel, a ClientDetailService
 * is taken from its provider and its connection details become the reply. Otherwise the reply is
 * NOT_RESPONSIBLE.
 */
package app.request.handlers;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import io.netty.channel.Channel;

import javax.inject.Provider;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;
import clients.ClientDetailService;
import channel.ClientChannelRegistry;
import responses.ResponseCallback;
import responses.ResponseStatus;
import session.request.ClientConnectionGetRequest;

@LazySingleton
public class ClientDetailsGetHandler extends AbstractRequestHandler
        implements RequestHandler<ClientConnectionGetRequest> {

    private final static Logger logger = LoggerFactory.getLogger(ClientDetailsGetHandler.class);

    /**
     * The service is fetched through get() on each request that is answered, rather than being
     * held as a field.
     */
    private final Provider<ClientDetailService> clientDetailsProvider;
    private final ClientChannelRegistry channelRegistry;

    @Inject
    protected ClientDetailsGetHandler(final Provider<ClientDetailService> clientDetailsProvider,
                                      final ClientChannelRegistry channelRegistry) {
        this.clientDetailsProvider = clientDetailsProvider;
        this.channelRegistry = channelRegistry;
    }

    @Override
    public void handle(@NotNull ClientConnectionGetRequest request,
                       @NotNull ResponseCallback callback,
                       @NotNull String senderId) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        // All three arguments are checked before anything is logged or looked up, so a null one
        // throws NullPointerException and no reply is sent.
        Preconditions.checkNotNull(senderId, "Sender must not be null");

        if (logger.isTraceEnabled()) {
            logger.trace("Received client detail get request for client {} from sender {}.", StructuredArguments.value("clientId", request.getClientId()), senderId);
        }

        // A null channel means this node has no channel for the client. A channel that exists but
        // is no longer active is treated the same way, so both cases reply NOT_RESPONSIBLE.
        final Channel channel = channelRegistry.getChannel(request.getClientId());
        if (channel != null && channel.isActive()) {
            callback.reply(clientDetailsProvider.get().getConnectionDetails(request.getClientId()));
        } else {
            callback.reply(ResponseStatus.NOT_RESPONSIBLE);
        }
    }
}
