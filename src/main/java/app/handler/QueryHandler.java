/*
 * Answers a range query for a client's stored entries. It passes the client id, a starting
 * timestamp and a limit from the request to fetchRange and wraps the fetched result in a
 * ResultList, which is also the declared result type. Both handle overloads cast to the in-flight
 * messages request and delegate to queryEntities.
 */
package app.handler;

import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import bucket.BucketRegistry;
import clientqueue.AsyncPersistence;
import clientqueue.ResultList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import replication.queue.InflightMessagesRequest;
import request.ClusterMessage;
import request.KeyedRequest;
import requesthandler.AbstractRequestHandler;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryHandler extends AbstractRequestHandler {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(QueryHandler.class);

    @NotNull
    private final AsyncPersistence service;

    @Inject
    QueryHandler(@ClusterQualifier final @NotNull BucketRegistry clusterConf,
                 @ClusterStoreQualifier final @NotNull BucketRegistry clusterStoreConf,
                 final @NotNull ClusterIdGenerator idGeneratorService, final @NotNull ClusterContext clusterCommunicator,
                 @NotNull final AsyncPersistence service) {
        // This super call passes no executor argument, unlike the other handlers in this package,
        // which pass the direct executor.
        super(clusterConf, clusterStoreConf, idGeneratorService, clusterCommunicator.getSerializer().getCodec(), logger);

        this.service = service;
    }

    @NotNull
    public ListenableFuture<ResultList> queryEntities(@NotNull final InflightMessagesRequest req, @NotNull final String senderClientId) {
        // Through the direct executor, the ResultList::new step runs on whichever thread completes
        // the fetch future. If the fetch fails, Futures.transform passes the failure through
        // unchanged and no ResultList is built.
        return Futures.transform(service.fetchRange(req.getClientId(), req.getFromTimestamp(), req.getLimit()), ResultList::new, MoreExecutors.directExecutor());
    }

    @NotNull
    @Override
    protected Class<ResultList> getResultType() {
        // ResultList matches the value type of the future that queryEntities returns.
        return ResultList.class;
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final KeyedRequest req, @NotNull final String senderClientId) {
        // The cast throws ClassCastException for any request that is not an in-flight messages
        // request.
        return queryEntities((InflightMessagesRequest) req, senderClientId);
    }

    @Override
    @NotNull
    public ListenableFuture handle(@NotNull final ClusterMessage req, @NotNull final String senderClientId) {
        // Same cast and delegation as the keyed overload.
        return queryEntities((InflightMessagesRequest) req, senderClientId);
    }
}
