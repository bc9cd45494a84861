/*
 * Cluster request carrying whole NamedMap segments; its payload matches RestoreTopicTreeRequest,
 * but it implements ClusterRequest instead of ClusterMessage.
 */
package app.topictree;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import cluster3.ClusterRequest;

import tree.NamedMap;

public class TopicTreeReplicateSegmentRequest implements ClusterRequest {

    private final ImmutableSet<NamedMap> segments;

    public TopicTreeReplicateSegmentRequest(final @NotNull ImmutableSet<NamedMap> segments) {
        // Unlike the restore request, a null set is rejected before assignment; an empty set
        // passes.
        Preconditions.checkNotNull(segments, "Segments must not be null");

        this.segments = segments;
    }

    @Override
    public String getRequestType() {
        return "TopicTreeReplicateSegmentRequest";
    }

    public ImmutableSet<NamedMap> getSegments() {
        return segments;
    }

}
