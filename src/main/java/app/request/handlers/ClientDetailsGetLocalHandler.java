/*
 * Replies with the stored details of one client, but only after the bucket-based responsibility
 * check passes. The superclass receives both bucket registries, the cluster id generator and the
 * serializer codec. checkResponsible then uses these with the request name. When the check returns
 * false, handle returns without a reply of its own; the callback and ConnectionDetails.class have
 * already been handed to the check.
 */
package app.request.handlers;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Provider;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import base.BucketRequestHandler;
import handler.RequestHandler;
import bucket.BucketRegistry;
import clients.ClientDetailService;
import clients.ConnectionDetails;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import responses.ResponseCallback;
import session.request.ClientSessionGetDetailRequest;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;

@LazySingleton
public class ClientDetailsGetLocalHandler extends BucketRequestHandler
        implements RequestHandler<ClientSessionGetDetailRequest> {

    private final static Logger logger = LoggerFactory.getLogger(ClientDetailsGetLocalHandler.class);

    /**
     * ClientDetailService is looked up through this provider on each request that passes the
     * check.
     */
    private final Provider<ClientDetailService> clientDetailsProvider;

    @Inject
    protected ClientDetailsGetLocalHandler(@ClusterQualifier final BucketRegistry clusterBuckets,
                                           @ClusterStoreQualifier final BucketRegistry storeBuckets,
                                           final ClusterIdGenerator clusterIdGenerator,
                                           final ClusterContext clusterContext,
                                           final Provider<ClientDetailService> clientDetailsProvider) {
        // Only the codec is taken from the cluster context's serializer; the context itself is not
        // kept.
        super(clusterBuckets, storeBuckets, clusterIdGenerator, clusterContext.getSerializer().getCodec());
        this.clientDetailsProvider = clientDetailsProvider;
    }

    @Override
    public void handle(@NotNull ClientSessionGetDetailRequest request,
                       @NotNull ResponseCallback callback,
                       @NotNull String senderId) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(senderId, "Sender must not be null");

        if (logger.isTraceEnabled()) {
            logger.trace("Received client detail get request for client {}.", StructuredArguments.value("clientId", request.getClientId()));
        }

        // The responsibility check receives the request name, not the client id, and
        // ConnectionDetails.class as the reply type.
        if (!checkResponsible(request.getRequestName(), callback, ConnectionDetails.class)) {
            return;
        }
        // This asks for getClientDetails and, unlike the channel-based details handler, does not
        // check for an active channel.
        callback.reply(clientDetailsProvider.get().getClientDetails(request.getClientId()));
    }
}
