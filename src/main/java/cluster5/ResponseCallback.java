package cluster5;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * Told of each node's answer to a request sent to several nodes.
 */
public interface ResponseCallback<RS> {

    void onResponse(@NotNull String nodeId, @Nullable RS response);
}
