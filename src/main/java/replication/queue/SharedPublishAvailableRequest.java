/*
 * Cluster message that carries only a shared name and a fixed type string; unlike the keyed
 * requests here it has no getRequestName, since it implements ClusterMessage rather than
 * KeyedRequest.
 */
package replication.queue;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import request.ClusterMessage;

public class SharedPublishAvailableRequest implements ClusterMessage {

    @NotNull
    private final String sharedName;

    public SharedPublishAvailableRequest(@NotNull String sharedName) {
        this.sharedName = sharedName;
    }

    public @NotNull String getSharedName() {
        return sharedName;
    }

    @Override
    public @NotNull String getRequestType() {
        return "SharedPublishAvailableRequest";
    }
}
