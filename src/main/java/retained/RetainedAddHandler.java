/*
 * Stores a retained message for a topic, but only when this node is responsible for the message's
 * bucket. After the null checks, isResponsible from AbstractRequestHandler2 decides using the
 * payload's bucket. When it returns false, the handler stops without writing or replying itself.
 * Otherwise the message is written with putAsync, using its topic and timestamp. The resulting
 * future goes to sendResult together with the request id. The base class is built from both bucket
 * registries, the id generator and the configured serializer.
 */
package retained;

import RequestHandlers.AbstractRequestHandler2;
import handler.RequestHandler;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;

import com.google.common.base.Preconditions;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import message.RetainedMessage;

import javax.inject.Inject;

import bucket.BucketRegistry;

import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;

import responses.ResponseCallback;

import retained3.AsyncRetainedStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zalsafen.TelmeLinBase;

@LazySingleton
public class RetainedAddHandler extends AbstractRequestHandler2 implements RequestHandler<TelmeLinBase> {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(RetainedAddHandler.class);

    private final @NotNull AsyncRetainedStore telmeLinStore;

    @Inject
    RetainedAddHandler(final @NotNull AsyncRetainedStore telmeLinStore,
                       final @NotNull @ClusterQualifier BucketRegistry clusterBucketRegistry,
                       final @NotNull @ClusterStoreQualifier BucketRegistry clusterStoreBucketRegistry,
                       final @NotNull ClusterIdGenerator clusterIdGenerator,
                       final @NotNull ClusterContext clusterContext) {

        // The serializer handed to the base class is the value held by the cluster context's
        // serializer setting.
        super(clusterBucketRegistry, clusterStoreBucketRegistry, clusterIdGenerator, clusterContext
                .getSerializer()
                .getValue());
        this.telmeLinStore = telmeLinStore;
    }

    @Override
    public void handle(final @NotNull TelmeLinBase payload,
                       final @NotNull ResponseCallback sender,
                       final @NotNull String senderId) {
        Preconditions.checkNotNull(payload, "Request must not be null");
        Preconditions.checkNotNull(sender, "Response must not be null");
        Preconditions.checkNotNull(senderId, "Sender must not be null");

        if (logger.isTraceEnabled()) {
            logger.trace("Received retained message ADD request for topic {}", payload.getTopic());
        }

        // The sender and Void.class are passed to isResponsible. On false this method sends
        // nothing, so any answer in that case comes from isResponsible.
        if (!isResponsible(payload.getBucket(), sender, Void.class)) {
            return;
        }

        final RetainedMessage telmeLin = payload.getMessage();

        // putAsync receives no vector clock, unlike the putFullAsync calls in the replication
        // handlers. The timestamp comes from the payload.
        sendResult(this.telmeLinStore.putAsync(payload.getTopic(),
                telmeLin,
                payload.getTimestamp()), sender, payload.getRequestId());
    }
}
