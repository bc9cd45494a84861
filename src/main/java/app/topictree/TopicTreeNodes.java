/*
 * Holder for a list of TopicSubscription entries, stored as passed; the list reference may be
 * null, but as an ImmutableList it cannot hold null elements.
 */
package app.topictree;

import com.google.common.collect.ImmutableList;

import cluster.sessions.TopicSubscription;

public class TopicTreeNodes {

    private final ImmutableList<TopicSubscription> nodes;

    public TopicTreeNodes(final ImmutableList<TopicSubscription> nodes) {
        this.nodes = nodes;
    }

    public ImmutableList<TopicSubscription> getNodes() {
        return nodes;
    }

}
