/*
 * Handles a detail request by reading the retained message of one topic from this node's store.
 * The read happens only after checkBucketForQuery accepts the topic. The result of the read is
 * sent back through the callback. Apart from the request type it handles, the code is the same as
 * the get handler's.
 */
package retainedhandlers;

import RequestHandlers.AbstractRequestHandler2;
import handler.RequestHandler;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;

import bucket.BucketRegistry;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;

import responses.ResponseCallback;

import retained3.AsyncRetainedStore;

import message.RetainedMessage;

import telmelin.TelmeLinDetailRequest;

/**
 * Answers the detail request of the control center for the retained message of one topic, sent to the
 * owner of the topic's bucket.
 */
@LazySingleton
public class TelmeLinDetailHandler extends AbstractRequestHandler2 implements RequestHandler<TelmeLinDetailRequest> {

    private final @NotNull AsyncRetainedStore telmeLinStore;

    @Inject
    TelmeLinDetailHandler(final @NotNull AsyncRetainedStore telmeLinStore,
                          final @NotNull @ClusterQualifier BucketRegistry clusterBucketRegistry,
                          final @NotNull @ClusterStoreQualifier BucketRegistry clusterStoreBucketRegistry,
                          final @NotNull ClusterIdGenerator clusterIdGenerator,
                          final @NotNull ClusterContext clusterContext) {
        // The parent class uses the registries and the serializer for the bucket check and for
        // encoding the reply.
        super(clusterBucketRegistry, clusterStoreBucketRegistry, clusterIdGenerator, clusterContext.getSerializer().getValue());
        this.telmeLinStore = telmeLinStore;
    }

    @Override
    public void handle(final @NotNull TelmeLinDetailRequest request,
                       final @NotNull ResponseCallback response,
                       final @NotNull String sender) {
        // Reads use checkBucketForQuery rather than the isResponsible check that the write
        // handlers call, and they pass RetainedMessage as the answer type. On false the handler
        // returns without reading or replying itself.
        if (!checkBucketForQuery(request.getTopic(), response, RetainedMessage.class)) {
            return;
        }
        // getAsync's outcome, whether a message or a failure, is handed to sendResult. The request
        // type is passed along so the reply can be tied to it.
        sendResult(telmeLinStore.getAsync(request.getTopic()), response, request.getRequestType());
    }
}
