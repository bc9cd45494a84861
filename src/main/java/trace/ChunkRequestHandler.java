package trace;

import handler.RequestHandler;

import app.handlers.ResponseCallback;
import responses.ResponseStatus;

import seltaza.SeltaZaChunkGetRequest;

import app.trace.io.TempFileStore;

import exceptions.CantReadException;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves one chunk of a locally stored trace recording, chosen by trace id and chunk index.
 */
public class ChunkRequestHandler implements RequestHandler<SeltaZaChunkGetRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ChunkRequestHandler.class);

    private final TempFileStore seltaZaService;

    @Inject
    public ChunkRequestHandler(TempFileStore seltaZaService) {
        this.seltaZaService = seltaZaService;
    }

    @Override
    public void handle(@NotNull SeltaZaChunkGetRequest request, @NotNull ResponseCallback response, @NotNull String sender) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");
        try {
            // Only CantReadException becomes a FAILED reply. Any other exception leaves this
            // method before a reply is sent here.
            response.reply(seltaZaService.readChunk(request.getTraceId(), request.getChunkIndex()));
        } catch (CantReadException e) {
            logger.warn("Handling chunk request failed: ", e);
            response.reply(ResponseStatus.FAILED);
        }
    }
}
