/*
 * Answers a chunk GET request by reading one chunk of a trace from the TempFileStore. It replies
 * with the chunk bytes, or with FAILED when the store returns null.
 */
package trace;

import handler.RequestHandler;

import responses.ResponseCallback;
import responses.ResponseStatus;

import seltaza.SeltaZaChunkGetRequest;

import app.trace.io.TempFileStore;


import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkRequestHandler implements RequestHandler<SeltaZaChunkGetRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ChunkRequestHandler.class);

    private final TempFileStore seltaZaService;

    @Inject
    public ChunkRequestHandler(TempFileStore seltaZaService) {
        this.seltaZaService = seltaZaService;
    }

    @Override
    public void handle(@NotNull SeltaZaChunkGetRequest request, @NotNull ResponseCallback response, @NotNull String sender) {
        // Null arguments throw NullPointerException before the store is read.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");
        // The store answers null for a chunk it can't read, which becomes a FAILED reply. Any
        // exception leaves this method before a reply is sent here.
        final byte[] chunk = seltaZaService.readChunk(request.getTraceId(), request.getChunkIndex());
        if (chunk == null) {
            // Logs the chunk index and trace id, so the unreadable chunk can be identified.
            logger.warn("Handling chunk request failed: chunk {} of '{}' can not be read", request.getChunkIndex(), request.getTraceId());
            response.reply(ResponseStatus.FAILED);
            // Returning here makes the FAILED reply the only reply.
            return;
        }
        // The raw chunk bytes are the whole reply payload.
        response.reply(chunk);
    }
}
