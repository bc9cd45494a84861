/*
 * When the receiver of a list-files request is suspected, logs an error and completes the future
 * with an empty StatusReport for that node marked NO_RESPONSE. Callers thus get a result for each
 * node instead of a failed future.
 */
package app.trace;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import callback.FutureResponseCallback;
import java.util.HashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import request.RequestExecution;
import state.ResultCode;
import state.StatusReport;
import seltaza.SeltaZaListFilesRequest;

public class TraceListFilesCallback extends FutureResponseCallback<StatusReport, SeltaZaListFilesRequest> {

    @VisibleForTesting
    private static final Logger LOG = LoggerFactory.getLogger(TraceListFilesCallback.class);

    @Override
    public void onSuspected(@NotNull final RequestExecution<StatusReport, SeltaZaListFilesRequest> request) {
        LOG.error("SeltaZaListFilesRequestCallback failed by suspected");

        // The node is identified only through the request label, because no response arrived.
        final String nodeId = request.getLabel();
        // The report has an empty immutable file map, the numeric field set to 0 and the
        // NO_RESPONSE code.
        final StatusReport nodeStatus = new StatusReport(ImmutableMap.copyOf(new HashMap<>()), nodeId, 0L,
                ResultCode.NO_RESPONSE);

        future.set(nodeStatus);
    }
}
