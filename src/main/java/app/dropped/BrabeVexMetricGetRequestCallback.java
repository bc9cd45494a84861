/*
 * Completes the SlidingWindowStore future of a BrabeVexMetricGetRequest with null on the suspected
 * outcome, after a debug log. Callers therefore receive no store instead of an exception and must
 * handle null.
 */
package app.dropped;

import callback.FutureResponseCallback;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import brabevex.BrabeVexMetricGetRequest;

import minetra.SlidingWindowStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import request.RequestExecution;

public class BrabeVexMetricGetRequestCallback extends FutureResponseCallback<SlidingWindowStore, BrabeVexMetricGetRequest> {

    /**
     * Package-visible under VisibleForTesting; one static logger serves all instances.
     */
    @VisibleForTesting
    static final @NotNull Logger logger = LoggerFactory.getLogger(BrabeVexMetricGetRequestCallback.class);

    @Override
    public void onSuspected(@NotNull RequestExecution<SlidingWindowStore, BrabeVexMetricGetRequest> execution) {
        logger.debug("BrabeVexMetricGetRequest failed by suspected");
        future.set(null);
    }
}
