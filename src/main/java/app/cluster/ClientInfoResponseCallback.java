package app.cluster;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Routes every outcome of an older node's offline-client answer (a ClientInfoCollection) into
 * the collector, which owns the future and converts the result; see {@link ClientListCallback}.
 */
public class ClientInfoResponseCallback extends ClientListCallback {

    public ClientInfoResponseCallback(final @NotNull ClientSessionsCollector collector) {
        super(collector);
    }
}
