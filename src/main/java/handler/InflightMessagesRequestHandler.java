/*
 * Serves a request for a range of stored messages and replies through a callback. Once
 * checkRequest accepts the request name, it fetches count messages of the shared name starting at
 * offset, then compares the sender's node version with a fixed version string. A negative
 * comparison sent to a JGroups callback is answered with a protocol message built from the list,
 * and every other case with an IdList. The version lookup starts only from the fetch's success
 * callback, so the two steps run one after the other, and a failure in either step replies FAILED.
 */
package handler;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import RequestHandlers.AbstractRequestHandler2;
import handler.RequestHandler;
import clientqueue.AsyncPersistence;
import cluster4.ClusterStore;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import common.IdList;
import message.Message2;
import protocol.ProtocolMessage;
import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;
import bucket.BucketRegistry;
import responses.JGroupsResponseCallback;
import responses.ResponseCallback;
import responses.ResponseStatus;
import replication.wrapper.SharedMessagesRequestV2Wrapper;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InflightMessagesRequestHandler extends AbstractRequestHandler2 implements RequestHandler<SharedMessagesRequestV2Wrapper> {

    private static @NotNull final Logger logger = LoggerFactory.getLogger(InflightMessagesRequestHandler.class);

    private final @NotNull AsyncPersistence messageService;
    /**
     * Used only after a successful fetch, to choose between the two reply formats.
     */
    final @NotNull ClusterStore nodeVersionService;

    @Inject
    InflightMessagesRequestHandler(final @NotNull @ClusterQualifier BucketRegistry clusterRegistry,
                                   final @NotNull @ClusterStoreQualifier BucketRegistry clusterStoreRegistry,
                                   final @NotNull ClusterIdGenerator idGenerator,
                                   final @NotNull ClusterContext clusterContext,
                                   final @NotNull AsyncPersistence messageService,
                                   final @NotNull ClusterStore nodeVersionService) {
        super(clusterRegistry, clusterStoreRegistry, idGenerator, clusterContext.getSerializer().get());
        this.messageService = messageService;
        this.nodeVersionService = nodeVersionService;
    }

    @Override
    public void handle(@NotNull final SharedMessagesRequestV2Wrapper clusterRequest, final @NotNull ResponseCallback callback, final @NotNull String sender) {
        // checkRequest gets the callback and Void.class; when it returns false this method sends
        // no reply of its own and stops.
        if(!checkRequest(clusterRequest.getRequestName(), callback, Void.class)) {
            return;
        }

        if(logger.isTraceEnabled()) {
            logger.trace("Received InflightMessagesRequest from node "+sender);
        }

        //execute the persistence query
        final ListenableFuture<ImmutableList<Message2>> resultQ = messageService.fetchRange(clusterRequest.getSharedName(), clusterRequest.getOffset(), clusterRequest.getCount());

        // Both callbacks run on the direct executor, so each runs on the thread that completes the
        // future it observes.
        Futures.addCallback(resultQ, new FutureCallback<ImmutableList<Message2>>() {
            @Override
            public void onSuccess(final ImmutableList<Message2> results) {
                // Started only after the fetch succeeds, so a failed fetch never queries the
                // version service.
                final ListenableFuture<Integer> nodeVersionQ = nodeVersionService.compareNodeVersion(sender, "4.2.1,1");
                Futures.addCallback(nodeVersionQ, new FutureCallback<Integer>() {
                    @Override
                    public void onSuccess(final Integer result) {
                        // Example: a result of -1 with a JGroups callback replies
                        // ProtocolMessage.fromList(results); -1 with any other callback, or 0 or a
                        // positive result with any callback, replies new IdList(results).
                        if(result < 0 && callback instanceof JGroupsResponseCallback) {
                            callback.reply(ProtocolMessage.fromList(results));
                        }
                        else {
                            callback.reply(new IdList(results));
                        }
                    }

                    // Reached when the version lookup fails; the fetched messages are not sent,
                    // only FAILED.
                    @Override
                    public void onFailure(@NotNull Throwable t) {
                        //unknown failure type
                        callback.reply(ResponseStatus.FAILED);
                    }
                }, MoreExecutors.directExecutor());
            }

            // Reached when the fetch fails; the version service is never called on this path.
            @Override
            public void onFailure(@NotNull Throwable t) {
                //unknown failure type
                callback.reply(ResponseStatus.FAILED);
            }
        }, MoreExecutors.directExecutor());

    }
}
