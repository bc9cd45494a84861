/*
 * Restores a set of topic tree segments sent by another node. Each NamedMap in the request is
 * restored through TopicTreeService.restoreSegment under its own name. The per-segment futures are
 * merged, and sendResponse answers on the merged future with a direct executor. This handler makes
 * no null check and no bucket check.
 */
package topictree;

import app.topictree.RestoreTopicTreeRequest;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;
import tree.NamedMap;
import services.TopicTreeService;
import app.futures.FutureUtils;
import responses.ResponseCallback;

import javax.inject.Inject;

public class TopicTreeBatchGetHandler extends AbstractRequestHandler implements RequestHandler<RestoreTopicTreeRequest> {

    @NotNull
    private final TopicTreeService topicTree;

    @Inject
    public TopicTreeBatchGetHandler(@NotNull final TopicTreeService topicTree) {
        this.topicTree = topicTree;
    }

    @Override
    public void handle(@NotNull RestoreTopicTreeRequest request,
                       @NotNull ResponseCallback callback,
                       @NotNull String senderClusterNodeId) {

        ImmutableSet<NamedMap> segments = request.getSegments();
        ImmutableList.Builder<ListenableFuture<Void>> futureBuilder = ImmutableList.builder();

        // Every restore is started before any is awaited. An empty segment set starts none and
        // merges an empty list.
        for (NamedMap namedMap : segments) {
            // The map's own name is passed as the segment name, so the segment is restored under
            // the name it carries.
            futureBuilder.add(topicTree.restoreSegment(namedMap, namedMap.getName()));
        }

        final ListenableFuture<Void> future = FutureUtils.mergeFutures(futureBuilder.build());

        // directExecutor is passed instead of a pool, so anything sendResponse runs through it
        // executes inline on the completing thread.
        sendResponse(future, callback, request.getRequestType(), MoreExecutors.directExecutor());
    }
}
