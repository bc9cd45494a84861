/*
 * When the receiver of a chunk get request is suspected, logs at debug level and completes the
 * inherited future with a null byte array instead of an exception. Callers therefore have to treat
 * null as a missing chunk. All other outcomes are handled by the base callback.
 */
package app.trace;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import callback.FutureResponseCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import request.RequestExecution;
import seltaza.SeltaZaChunkGetRequest;

public class TraceChunkGetCallback
        extends FutureResponseCallback<byte[], SeltaZaChunkGetRequest> {

    @VisibleForTesting
    private static final Logger LOG = LoggerFactory.getLogger(TraceChunkGetCallback.class);

    @Override
    public void onSuspected(@NotNull final RequestExecution<byte[], SeltaZaChunkGetRequest> request) {
        LOG.debug("SeltaZaChunkGetRequestCallback failed by suspected");

        future.set(null);
    }

}
