/*
 * Tells the backup service that a data import has finished and then acknowledges the request. The
 * service is looked up through the provider on every call, and the reply carries no result.
 */
package backup;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import app.backup4.BackupService;


import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import dataexport.DataImportFinishedRequest;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import responses.ResponseCallback;

@Singleton
public class DataBackupTriggerHandler extends AbstractRequestHandler implements RequestHandler<DataImportFinishedRequest> {

    private static final Logger log = LoggerFactory.getLogger(DataBackupTriggerHandler.class);

    /**
     * A provider rather than the service itself, so a BackupService instance is obtained only when
     * a request is handled.
     */
    private final @NotNull Provider<BackupService> backupProvider;

    @Inject
    DataBackupTriggerHandler(@NotNull final Provider<BackupService> backupProvider) {
        this.backupProvider = backupProvider;
    }

    @Override
    public void handle(
            @NotNull final DataImportFinishedRequest request,
            @NotNull final ResponseCallback response,
            @NotNull final String sender) {

        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");

        log.trace("Received data backup trigger request");

        // The empty reply is sent only after onImportFinished returns, so a call that throws sends
        // no reply.
        backupProvider.get().onImportFinished(request.getImportResult());
        response.reply();
    }
}
