/*
 * When the receiver of a chunk clean-up request is suspected, logs at debug level and completes
 * the inherited future with null instead of an exception. Callers therefore have to read null as
 * "no answer". All other outcomes are handled by the base callback.
 */
package app.trace;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import callback.FutureResponseCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import request.RequestExecution;
import seltaza.SeltaZaChunkCleanUpRequest;

public class TraceChunkCleanUpCallback
        extends FutureResponseCallback<Boolean, SeltaZaChunkCleanUpRequest> {

    @VisibleForTesting
    private static final Logger LOG = LoggerFactory.getLogger(TraceChunkCleanUpCallback.class);

    @Override
    public void onSuspected(@NotNull final RequestExecution<Boolean, SeltaZaChunkCleanUpRequest> request) {
        LOG.debug("SeltaZaChunkCleanUpRequestCallback failed by suspected");

        future.set(null);
    }

}
