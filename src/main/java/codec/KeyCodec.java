package codec;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The form in which a session records the node that holds it, in place of the "NOT_SET"
 * placeholder that a session carries while it travels between nodes.
 */
public final class KeyCodec {

    private KeyCodec() {
    }

    /**
     * @return the node id as sessions record it: the id itself, which must be set
     */
    public static @NotNull String encode(final @NotNull String nodeId) {
        Preconditions.checkArgument(!nodeId.isEmpty() && !"NOT_SET".equals(nodeId), "node id must be set");
        return nodeId;
    }
}
