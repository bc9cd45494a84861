/*
 * Answers a request for a client's messages by packet id. It calls fetchByIds with the client id,
 * a fixed false flag, the requested packet ids, the starting timestamp and null, then wraps the
 * fetched result in a PublishMessageList, which is also the declared result type. Both handle
 * overloads cast to the new-messages request and delegate to querySessions.
 */
package app.handler;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import bucket.BucketRegistry;
import clientqueue.AsyncPersistence;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import replication.queue.NewMessagesRequest;
import replication.queue.PublishMessageList;
import request.ClusterMessage;
import request.KeyedRequest;
import requesthandler.AbstractRequestHandler;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionQueryHandler extends AbstractRequestHandler {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(SessionQueryHandler.class);

    @NotNull
    private final AsyncPersistence service;

    @Inject
    SessionQueryHandler(@ClusterQualifier final @NotNull BucketRegistry clusterConf,
                        @ClusterStoreQualifier final @NotNull BucketRegistry clusterStoreConf,
                        final @NotNull ClusterIdGenerator idGeneratorService, final @NotNull ClusterContext clusterCommunicator,
                        @NotNull final AsyncPersistence service) {
        // The codec comes from the cluster communicator's serializer; the direct executor runs
        // submitted tasks on the submitting or completing thread.
        super(clusterConf, clusterStoreConf, idGeneratorService, clusterCommunicator.getSerializer().getCodec(), logger, MoreExecutors.directExecutor());

        this.service = service;
    }

    @NotNull
    public ListenableFuture<PublishMessageList> querySessions(@NotNull final NewMessagesRequest req, @NotNull final String senderClientId) {
        // The false flag and the trailing null never come from the request, so every query through
        // this handler uses them. With the direct executor the wrap runs on the completing thread,
        // and a failed fetch passes its failure through without building a list.
        return Futures.transform(service.fetchByIds(req.getClientId(), false, req.getPacketIds(), req.getFromTimestamp(), null), PublishMessageList::new, MoreExecutors.directExecutor());
    }

    @Override
    @NotNull
    protected Class<PublishMessageList> getResultType() {
        // PublishMessageList matches the value type of the future that querySessions returns.
        return PublishMessageList.class;
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final KeyedRequest req, @NotNull final String senderClientId) {
        // The cast throws ClassCastException for any request that is not a new-messages request.
        return querySessions((NewMessagesRequest) req, senderClientId);
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final ClusterMessage req, @NotNull final String senderClientId) {
        // Same cast and delegation as the keyed overload.
        return querySessions((NewMessagesRequest) req, senderClientId);
    }
}
