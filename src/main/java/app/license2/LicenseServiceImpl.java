/*
 * Implements the license service by exchanging license requests with cluster nodes through the
 * cluster messenger and publishing messages through the log publisher. fetchAll broadcasts an
 * information request and gathers each node's details into a map. report builds the local details
 * from the data directory and sends a check request to the local node's own ID. checkThreshold
 * compares the cluster connection count with the limit, chooses a log level, and records the
 * latest count in the shared connection metrics. It is synchronized because it reads and rewrites
 * the count and limit remembered from the previous call.
 */
package app.license2;

import license3.LicenseCheckRequest;
import license3.LicenseDetails;
import license3.LicenseDetailsFactory;
import license3.LicenseInformationRequest;

import callback.ResponseClassCallback;
import callback.ResponseClassCallbackSupplier;

import app.futures.FutureUtils;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import static app.bytes.EmptyBytes.EMPTY_11;
import static app.bytes.EmptyBytes.EMPTY_12;
import static app.bytes.EmptyBytes.EMPTY_13;
import static app.bytes.EmptyBytes.EMPTY_14;
import static app.bytes.EmptyBytes.EMPTY_16;
import static app.bytes.EmptyBytes.bytesToString;

import model.License;

import app.guice.annotations.PoolExecutor;

import cluster5.ClusterMessenger;

import app.cluster4.ClusterContext;

import logging.LogLevel;
import logging.LogPublisher;

import app.metrics.ConnectionMetrics;

import storage.DataDirectory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LicenseServiceImpl implements LicenseService {

    private final @NotNull ClusterMessenger messenger;
    private final @NotNull ListeningExecutorService executor;
    private final @NotNull LogPublisher logger;
    private final @NotNull DataDirectory limitSource;
    private final @NotNull ClusterContext settings;
    private final @NotNull ConnectionMetrics metrics;
    /**
     * Count and limit from the previous checkThreshold call, zero until the first call, so the
     * first in-limit check can publish its INFO message.
     */
    private int lastCount;
    private int lastLimit;

    @Inject
    public LicenseServiceImpl(
            final @NotNull ClusterMessenger messenger,
            final @PoolExecutor @NotNull ListeningExecutorService executor,
            final @NotNull LogPublisher logger,
            final @NotNull DataDirectory limitSource,
            final @NotNull ClusterContext settings,
            final @NotNull ConnectionMetrics metrics) {
        this.messenger = messenger;
        this.executor = executor;
        this.logger = logger;
        this.limitSource = limitSource;
        this.settings = settings;
        this.metrics = metrics;
    }

    @Override
    @NotNull
    public ListenableFuture<Map<String, LicenseDetails>> fetchAll() {
        // The supplier produces callbacks that expect LicenseDetails replies; the map is
        // concurrent because the per-node callback runs on the pool executor rather than on the
        // caller's thread.
        final ResponseClassCallbackSupplier<LicenseDetails, LicenseInformationRequest> callbackSupplier =
                new ResponseClassCallbackSupplier<>(LicenseDetails.class);
        final Map<String, LicenseDetails> result = new ConcurrentHashMap<>();
        final ListenableFuture<Void> sendRequest = messenger.sendRequestToAllWithCallback(
                LicenseInformationRequest.INSTANCE,
                LicenseDetails.class,
                callbackSupplier,
                false,
                (nodeId, licenseDetails) -> {
                    // Nodes that answer with no details are left out, so the returned map can hold
                    // fewer entries than there are nodes.
                    if (licenseDetails != null) {
                        result.put(nodeId, licenseDetails);
                    }
                },
                executor
        );
        // When the broadcast future completes, the filled map itself is the result, and the direct
        // executor avoids another thread hop; a failed broadcast fails the returned future.
        return Futures.transform(sendRequest, v -> result, MoreExecutors.directExecutor());
    }

    @Override
    @NotNull
    public synchronized ListenableFuture<Void> checkThreshold(
            final int clusterConnections,
            final int clusterConnectionsLimit,
            final int warningThreshold) {
        try {
            // Three outcomes: above the limit but at or below warningThreshold gives a WARN, above
            // warningThreshold gives an ERROR with an extra leading message, and within the limit
            // gives an INFO only on change. Example with limit 100 and threshold 120: 110 warns,
            // 130 errors, 90 logs INFO once and stays quiet on a repeated 90 with the same limit.
            if (clusterConnections > clusterConnectionsLimit) {
                if (clusterConnections <= warningThreshold) {
                    return logger.publish(
                            LogLevel.WARN,
                            String.format(bytesToString(EMPTY_11),
                                    clusterConnections,
                                    clusterConnectionsLimit) + ". " + bytesToString(EMPTY_14));
                } else {
                    return logger.publish(
                            LogLevel.ERROR,
                            bytesToString(EMPTY_13) +
                                    ". " +
                                    String.format(bytesToString(EMPTY_11),
                                            clusterConnections,
                                            clusterConnectionsLimit) + ". " + bytesToString(EMPTY_14));
                }
            } else {
                // INFO is skipped when count and limit match the previous call, unless the
                // previous count was zero; a limit of zero or less never logs, and nothing is
                // logged until the cluster context reports started.
                if ((lastCount == 0 || clusterConnections != lastCount || clusterConnectionsLimit != lastLimit)
                        && clusterConnectionsLimit > 0) {
                    if (settings.isStarted()) {
                        return logger.publish(LogLevel.INFO, String.format(bytesToString(EMPTY_12),
                                clusterConnections,
                                clusterConnectionsLimit));
                    }
                }
            }
            return Futures.immediateFuture(null);
        } finally {
            // Runs on every path, including the early returns and a throwing publish, so the
            // pending metric and the remembered values always hold this call's figures.
            metrics.setPendingValue(clusterConnections);
            lastCount = clusterConnections;
            lastLimit = clusterConnectionsLimit;
        }
    }

    @Override
    public void report(final @NotNull License l, final @NotNull LicenseCheckReason reason) {
        // Without a local node ID there is no target for the request, so the report is dropped
        // without any message.
        final String clusterId = messenger.getLocalNodeId();
        if (clusterId == null)
            return;
        final LicenseDetails licenseDetails = LicenseDetailsFactory.create(l, limitSource);
        final LicenseCheckRequest checkRequest = new LicenseCheckRequest(licenseDetails, reason);
        // Only a Void reply is expected; the future goes to FutureUtils.consume, so report returns
        // without handing it to the caller.
        FutureUtils.consume(
                this.messenger.sendRequestAsync(checkRequest, clusterId, Void.class)
                        .withCallback(new ResponseClassCallback<>(Void.class))
        );
    }

    @Override
    public void logWarning() {
        // Publishes a fixed WARN message and ignores the future that publish returns.
        logger.publish(LogLevel.WARN, bytesToString(EMPTY_16));
    }
}
