/*
 * Applies every chunk of a broadcast to the local SeltaZaManager in list order and then sends an
 * empty reply. If an update throws, the loop stops at that chunk, earlier updates stay applied,
 * and FAILED is replied.
 */
package trace;

import handler.RequestHandler;

import responses.ResponseCallback;
import responses.ResponseStatus;

import seltaza.SeltaZaBroadcastRequest;

import app.tracing.SeltaZaManager;

import tracing.SeltaZa;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies trace recording chunks from a broadcast to the local SeltaZaManager.
 */
public class RecordRequestHandler implements RequestHandler<SeltaZaBroadcastRequest> {
    private static final Logger logger = LoggerFactory.getLogger(RecordRequestHandler.class);
    private final SeltaZaManager traceRecorder;

    @Inject
    public RecordRequestHandler(SeltaZaManager traceRecorder) {
        this.traceRecorder = traceRecorder;
    }

    @Override
    public void handle(@NotNull SeltaZaBroadcastRequest request, @NotNull ResponseCallback response, @NotNull String sender) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        // The list is read outside the try block, so an exception from getChunks is not turned
        // into a FAILED reply.
        final ImmutableList<SeltaZa> traceRecordings = request.getChunks();
        try {
            // An empty list applies nothing and still gets the plain success reply.
            for (SeltaZa seltaZa : traceRecordings) {
                traceRecorder.update(seltaZa);
            }
            // The empty reply is sent only after every update has returned.
            response.reply();
        } catch (Exception e) {
            logger.error("Exception in recording request handling", e);
            response.reply(ResponseStatus.FAILED);
        }
    }
}
