/*
 * Starts an import of the file named in the request and answers with the import state once it is
 * known. BackupService.importByName returns a future, which is mapped to a DataImportHolder and
 * passed to the inherited respond together with the request type. Anything thrown while the import
 * is being started makes the handler reply FAILED and log the message.
 */
package backup;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import app.backup4.BackupService;

import app.runtime.ThrowableHelper;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import dataexport.DataImportHolder;
import dataexport.DataImportStartRequest;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import responses.ResponseCallback;
import responses.ResponseStatus;

@Singleton
public class DataImportStartHandler extends AbstractRequestHandler implements RequestHandler<DataImportStartRequest> {

    private static final Logger log = LoggerFactory.getLogger(DataImportStartHandler.class);

    private final @NotNull Provider<BackupService> backupProvider;

    @Inject
    DataImportStartHandler(@NotNull final Provider<BackupService> backupProvider) {
        this.backupProvider = backupProvider;
    }

    @Override
    public void handle(
            @NotNull final DataImportStartRequest request,
            @NotNull final ResponseCallback response,
            @NotNull final String sender) {

        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");

        log.trace("Received data import start request");

        try {
            // The mapping runs on the direct executor, that is, in the thread that completes the
            // import future. A null status makes checkNotNull throw, which fails the mapped future
            // instead of producing a holder.
            final ListenableFuture<DataImportHolder> holderFuture = Futures.transform(
                    backupProvider.get().importByName(request.getImportPath()),
                    importStatus -> {
                        Preconditions.checkNotNull(importStatus, "import state cannot be null");
                        return new DataImportHolder(importStatus);
                    },
                    MoreExecutors.directExecutor());
            // The request type is passed along with the future so that respond can build the reply
            // for this kind of request.
            respond(holderFuture, response, request.getRequestType());
        } catch (final Throwable exception) {
            // The catch only covers exceptions thrown while the future chain is being set up. A
            // later failure of the future reaches respond, not this block. The throwable goes
            // through rethrowIfError before the FAILED reply.
            ThrowableHelper.rethrowIfError(exception);
            response.reply(ResponseStatus.FAILED);
            // The error log holds only the message. The full stack trace is written at debug
            // level.
            log.error("Import failed: {}", exception.getMessage());
            log.debug("original exception", exception);
        }
    }
}
