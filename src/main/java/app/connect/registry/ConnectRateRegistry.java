package app.connect.registry;

import app.overload.api.OverloadLevelProvider;
import app.overload.api.OverloadListener;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The overload level derived from the rate of incoming connects. The connect rate limiters of the
 * listeners register here to follow it.
 */
public interface ConnectRateRegistry extends OverloadLevelProvider {

    void register(@NotNull OverloadListener limiter);

    /**
     * Records the connect rate a node reported.
     */
    void record(@NotNull String nodeId, int connectRate);
}
