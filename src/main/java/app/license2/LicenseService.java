package app.license2;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import model.License;

import license3.LicenseDetails;

import java.util.Map;

public interface LicenseService {
    /**
     * Returns a future with a map of node IDs and the license details of the
     * respective node
     */
    @NotNull
    ListenableFuture<Map<String, LicenseDetails>> fetchAll();

    /**
     * Compares cluster connections with the limit and an absolute warning threshold. The future
     * completes when any resulting log entry is published.
     */
    @NotNull
    ListenableFuture<Void> checkThreshold(int clusterConnections, int clusterConnectionsLimit, int warningThreshold);

    /**
     * Sends the license details for a check; nothing is returned to the caller.
     */
    void report(final @NotNull License l, final @NotNull LicenseCheckReason reason);

    void logWarning();
}
