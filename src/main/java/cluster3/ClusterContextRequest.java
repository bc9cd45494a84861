/*
 * Carries two string-keyed maps, one of string values and one of long timestamps, as a cluster
 * message that implements ClusterMessage directly rather than ClusterRequest.
 */
package cluster3;

import com.google.common.collect.ImmutableMap;

import request.ClusterMessage;

@SuppressWarnings("unused")
public class ClusterContextRequest implements ClusterMessage {

    /**
     * Both maps are Guava immutable types handed out without copying, and nothing here checks that
     * the two maps share the same keys.
     */
    private final ImmutableMap<String, String> properties;
    private final ImmutableMap<String, Long> timestamps;

    public ClusterContextRequest(final ImmutableMap<String, String> properties, final ImmutableMap<String, Long> timestamps) {
        this.properties = properties;
        this.timestamps = timestamps;
    }

    @Override
    public String getRequestType() {
        return "ClusterContextRequest";
    }

    public ImmutableMap<String, String> getProperties() {
        return properties;
    }

    public ImmutableMap<String, Long> getTimestamps() {
        return timestamps;
    }
}
