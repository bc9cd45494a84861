/*
 * Cluster message carrying a set of NamedMap segments under a restore request type; the set
 * reference is stored as passed, with no null check.
 */
package app.topictree;

import com.google.common.collect.ImmutableSet;

import tree.NamedMap;

import request.ClusterMessage;

public class RestoreTopicTreeRequest implements ClusterMessage {

    /**
     * A Guava ImmutableSet cannot change after it is built and cannot hold null elements.
     */
    private final ImmutableSet<NamedMap> segments;

    public RestoreTopicTreeRequest(final ImmutableSet<NamedMap> segments) {
        this.segments = segments;
    }

    public ImmutableSet<NamedMap> getSegments() {
        return segments;
    }

    @Override
    public String getRequestType() {
        return "RestoreTopicTreeRequest";
    }

}
