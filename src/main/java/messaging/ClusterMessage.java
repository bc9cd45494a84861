package messaging;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * The answer of a node to an extension message sent across the cluster: whether a callback for
 * the message's channel is registered there, the answering node and the answer's bytes, if any.
 */
public class ClusterMessage implements request.ClusterMessage,
        com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageResponse {

    private final boolean enabled;
    private final @NotNull String clusterNodeId;
    private final byte @Nullable [] message;

    public ClusterMessage(final boolean enabled, final @NotNull String clusterNodeId, final byte @Nullable [] message) {
        this.enabled = enabled;
        this.clusterNodeId = clusterNodeId;
        this.message = message;
    }

    public ClusterMessage(final boolean enabled, final @NotNull String clusterNodeId) {
        this(enabled, clusterNodeId, null);
    }

    /**
     * Whether the answering node has a callback registered for the message.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRegistered() {
        return enabled;
    }

    public @NotNull String getClusterNodeId() {
        return clusterNodeId;
    }

    public byte @Nullable [] getMessage() {
        return message;
    }

    @Override
    public @NotNull String getRequestType() {
        return "ExtensionMessageResponse";
    }
}
