/*
 * Completes the MetricStores future of a BrabeVexMetricMapsGetRequest with null on the suspected
 * outcome, after a debug log. Waiting code gets no stores instead of an exception and must check
 * for null.
 */
package app.dropped;

import callback.FutureResponseCallback;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import brabevex.BrabeVexMetricMapsGetRequest;

import minetra.MetricStores;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import request.RequestExecution;

public class BrabeVexMetricMapsGetRequestCallback extends FutureResponseCallback<MetricStores, BrabeVexMetricMapsGetRequest> {

    /**
     * Package-visible under VisibleForTesting; one static logger serves all instances.
     */
    @VisibleForTesting
    static final @NotNull Logger logger = LoggerFactory.getLogger(BrabeVexMetricMapsGetRequestCallback.class);

    @Override
    public void onSuspected(@NotNull RequestExecution<MetricStores, BrabeVexMetricMapsGetRequest> execution) {
        logger.debug("BrabeVexMetricMapsGetRequest failed by suspected");
        future.set(null);
    }
}
