/*
 * Writes a replicated retained message when this node is a replica holder for the message's
 * bucket. isReplicaResponsible from AbstractRequestHandler2 gates the write, and a false result
 * ends handling with no reply from this method. Otherwise putFullAsync gets the topic, message,
 * vector clock and timestamp from the payload. sendResult then answers with the outcome, tagged
 * with the request id. No Preconditions null checks are made here.
 */
package retained;

import RequestHandlers.AbstractRequestHandler2;
import handler.RequestHandler;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;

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

import zalsafen.TelmeLinReplicateBase;

@LazySingleton
public class RetainedReplicateAddHandler extends AbstractRequestHandler2 implements RequestHandler<TelmeLinReplicateBase> {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(RetainedReplicateAddHandler.class);

    private final @NotNull AsyncRetainedStore telmeLinStore;

    @Inject
    RetainedReplicateAddHandler(final @NotNull AsyncRetainedStore telmeLinStore,
                                final @NotNull @ClusterQualifier BucketRegistry clusterBucketRegistry,
                                final @NotNull @ClusterStoreQualifier BucketRegistry clusterStoreBucketRegistry,
                                final @NotNull ClusterIdGenerator clusterIdGenerator,
                                final @NotNull ClusterContext clusterContext) {

        // The base class gets the same registries, id generator and serializer value as
        // RetainedAddHandler.
        super(clusterBucketRegistry, clusterStoreBucketRegistry, clusterIdGenerator, clusterContext
                .getSerializer()
                .getValue());
        this.telmeLinStore = telmeLinStore;
    }

    @Override
    public void handle(final @NotNull TelmeLinReplicateBase payload,
                       final @NotNull ResponseCallback sender,
                       final @NotNull String senderId) {

        if (logger.isTraceEnabled()) {
            logger.trace("Received retained message REPLICATE ADD request for topic {}", payload.getTopic());
        }

        // The replica check is used here rather than isResponsible, which the direct add handler
        // uses.
        if (!isReplicaResponsible(payload.getBucket(), sender, Void.class)) {
            return;
        }

        final RetainedMessage telmeLin = payload.getMessage();

        // The vector clock travels with the write, which the direct add handler's putAsync call
        // does not pass.
        sendResult(this.telmeLinStore.putFullAsync(payload.getTopic(),
                telmeLin,
                payload.getVectorClock(),
                payload.getTimestamp()), sender, payload.getRequestId());
    }

}
