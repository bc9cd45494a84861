/*
 * Deletes a trace recording from the local SeltaZaManager by trace id. It sends an empty reply on
 * success, and it logs and replies FAILED if the delete or the reply throws.
 */
package trace;

import handler.RequestHandler;

import responses.ResponseCallback;
import responses.ResponseStatus;

import seltaza.SeltaZaDeleteRequest;

import app.tracing.SeltaZaManager;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes a trace recording from the local SeltaZaManager when a delete request arrives.
 */
public class RecordStopRequestHandler implements RequestHandler<SeltaZaDeleteRequest> {
    private static final Logger logger = LoggerFactory.getLogger(RecordStopRequestHandler.class);
    private final SeltaZaManager traceRecorder;

    @Inject
    public RecordStopRequestHandler(SeltaZaManager traceRecorder) {
        this.traceRecorder = traceRecorder;
    }

    @Override
    public void handle(@NotNull SeltaZaDeleteRequest request, @NotNull ResponseCallback response, @NotNull String sender) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        // Null arguments throw before the try block, so they get no FAILED reply.
        Preconditions.checkNotNull(sender, "Sender must not be null");

        try {
            // The delete runs before the reply, so a success reply means delete returned normally.
            traceRecorder.delete(request.getTraceId());
            response.reply();
        } catch (Exception e) {
            // This is logged at error level, then a second reply with FAILED is sent even if the
            // first reply was what threw.
            logger.error("Exception in recording request handling", e);
            response.reply(ResponseStatus.FAILED);
        }
    }
}
