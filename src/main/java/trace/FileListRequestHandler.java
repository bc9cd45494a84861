/*
 * Answers a file list request by looking up a trace id and path in the TempFileStore and replying
 * with the result. Any exception is logged, and FAILED is sent instead.
 */
package trace;

import handler.RequestHandler;

import responses.ResponseCallback;
import responses.ResponseStatus;

import seltaza.SeltaZaListFilesRequest;

import app.trace.io.TempFileStore;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileListRequestHandler implements RequestHandler<SeltaZaListFilesRequest> {
    private static final Logger logger = LoggerFactory.getLogger(FileListRequestHandler.class);

    private final TempFileStore seltaZaService;

    @Inject
    public FileListRequestHandler(TempFileStore seltaZaService) {
        this.seltaZaService = seltaZaService;
    }

    @Override
    public void handle(@NotNull SeltaZaListFilesRequest request, @NotNull ResponseCallback response, @NotNull String sender) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        // Null arguments throw before the try block and get no FAILED reply.
        Preconditions.checkNotNull(sender, "Sender must not be null");

        try {
            // A fresh AtomicBoolean starting at false is made for each request, and nothing that
            // lookup sets on it is read here.
            response.reply(seltaZaService.lookup(request.getTraceId(), request.getPath(), new AtomicBoolean(false)));
        } catch (Exception e) {
            logger.warn("Exception in trace recording file list request handling", e);
            response.reply(ResponseStatus.FAILED);
        }
    }
}
