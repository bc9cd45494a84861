/*
 * Starts a backup fetch for the requested export id and answers asynchronously. The repository's
 * fetchBackup, given the export id and the sending node, returns a future. That future goes to the
 * inherited handleFuture with the callback, the request type and the direct executor, so this
 * method sends no reply itself. Request and callback are null-checked before anything runs.
 */
package app.backup;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import backup2.BackupRepository;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import dataexport.DataExportTriggerRequest;
import responses.ResponseCallback;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BackupTriggerFutureHandler extends AbstractRequestHandler implements RequestHandler<DataExportTriggerRequest> {

    private static final Logger logger = LoggerFactory.getLogger(BackupTriggerFutureHandler.class);

    /**
     * Provider resolved inside handle, so the repository is obtained per request.
     */
    @NotNull
    private final Provider<BackupRepository> provider;

    @Inject
    BackupTriggerFutureHandler(@NotNull final Provider<BackupRepository> provider) {
        this.provider = provider;
    }

    @Override
    public void handle(@NotNull final DataExportTriggerRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String sender) {

        //noinspection ConstantConditions
        Preconditions.checkNotNull(request, "Request must not be null");
        //noinspection ConstantConditions
        Preconditions.checkNotNull(callback, "Response must not be null");

        logger.trace("Received data backup trigger request");
        // The sender is forwarded as fetchBackup's second argument, and the request type lets
        // handleFuture identify which request the outcome belongs to.
        handleFuture(provider.get().fetchBackup(request.getExportId(), sender),
                callback,
                request.getRequestType(),
                MoreExecutors.directExecutor());
    }
}
