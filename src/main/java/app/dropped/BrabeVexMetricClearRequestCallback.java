/*
 * Completes the no-value future of a BrabeVexMetricClearRequest with null on the suspected
 * outcome, after a debug log, so the clear resolves rather than fails.
 */
package app.dropped;

import callback.FutureResponseCallback;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import brabevex.BrabeVexMetricClearRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import request.RequestExecution;

public class BrabeVexMetricClearRequestCallback extends FutureResponseCallback<Void, BrabeVexMetricClearRequest> {

    /**
     * Package-visible under VisibleForTesting; one static logger serves all instances.
     */
    @VisibleForTesting
    static final @NotNull Logger logger = LoggerFactory.getLogger(BrabeVexMetricClearRequestCallback.class);

    @Override
    public void onSuspected(@NotNull RequestExecution<Void, BrabeVexMetricClearRequest> execution) {
        logger.debug("BrabeVexMetricClearRequest failed by suspected");
        future.set(null);
    }
}
