/*
 * Handles a chunk clean-up request by deleting the trace's local data in the TempFileStore. It
 * replies with the store's result, or logs and replies FAILED if anything throws.
 */
package trace;

import handler.RequestHandler;

import responses.ResponseCallback;
import responses.ResponseStatus;

import seltaza.SeltaZaChunkCleanUpRequest;

import app.trace.io.TempFileStore;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanUpChunkRequestHandler implements RequestHandler<SeltaZaChunkCleanUpRequest> {
    private static final Logger logger = LoggerFactory.getLogger(CleanUpChunkRequestHandler.class);

    private final TempFileStore seltaZaService;

    @Inject
    public CleanUpChunkRequestHandler(TempFileStore seltaZaService) {
        this.seltaZaService = seltaZaService;
    }

    @Override
    public void handle(@NotNull SeltaZaChunkCleanUpRequest request, @NotNull ResponseCallback response, @NotNull String sender) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        // Null arguments throw before the try block, so they never produce a FAILED reply.
        Preconditions.checkNotNull(sender, "Sender must not be null");
        try {
            // The return value of deleteLocal is sent back as it is, with false as the second
            // argument.
            response.reply(seltaZaService.deleteLocal(request.getTraceId(), false));
        } catch (Exception e) {
            logger.warn("Exception in trace recording clean up chunk request handling", e);
            response.reply(ResponseStatus.FAILED);
        }
    }
}
