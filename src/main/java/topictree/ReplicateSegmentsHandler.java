/*
 * Serves a request carrying topic tree segments to copy into the local tree. Each NamedMap segment
 * is handed to the topic tree service under its own name, the returned futures are merged, and a
 * single reply is sent for the merged result. No responsibility check is made; only null arguments
 * are rejected up front.
 */
package topictree;

import app.futures.FutureUtils;
import app.topictree.TopicTreeReplicateSegmentRequest;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import app.handler.AbstractRequestHandler;
import handler.RequestHandler;
import responses.ResponseCallback;
import tree.NamedMap;
import services.TopicTreeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles requests to replicate topic tree segments.
 */
@LazySingleton
public class ReplicateSegmentsHandler extends AbstractRequestHandler implements RequestHandler<TopicTreeReplicateSegmentRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ReplicateSegmentsHandler.class);

    @NotNull
    private final TopicTreeService topicTree;

    @Inject
    ReplicateSegmentsHandler(final @NotNull TopicTreeService topicTree) {
        this.topicTree = topicTree;
    }

    @Override
    public void handle(@NotNull final TopicTreeReplicateSegmentRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String msgUuid) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(callback, "Response must not be null");
        Preconditions.checkNotNull(msgUuid, "Sender must not be null");

        if (logger.isTraceEnabled()) {
            logger.trace("Received topic tree REPLICATE SEGMENTS request.");
        }

        // The builder yields an immutable list once all segments are queued.
        final ImmutableList.Builder<ListenableFuture<Void>> futures = ImmutableList.builder();

        // Segments are replicated in the order given; an empty list adds no futures.
        for (NamedMap segment : request.getSegments()) {
            futures.add(topicTree.replicateSegment(segment, segment.getName()));
        }

        // The merged future covers every segment, so one reply answers the whole request;
        // directExecutor runs the reply step on the thread that completes it.
        sendResponseUsing(
                FutureUtils.mergeFutures(futures.build()),
                callback,
                request.getRequestType(),
                MoreExecutors.directExecutor());
    }

}
