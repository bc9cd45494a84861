/*
 * Asks the backup service whether the prerequisites are met for the node that sent the request,
 * and answers with a TriggerResult. The status future from checkPrerequisites is mapped on the
 * direct executor and handed to the inherited respond with the request type. Nothing here catches
 * exceptions, so an exception thrown while the check is being started goes back to the caller of
 * handle.
 */
package backup;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import app.backup4.BackupService;


import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import dataexport.DataImportTriggerRequest;
import dataexport.TriggerResult;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import responses.ResponseCallback;

@Singleton
public class NodeBackupTriggerHandler extends AbstractRequestHandler
        implements RequestHandler<DataImportTriggerRequest> {

    private static final Logger log = LoggerFactory.getLogger(NodeBackupTriggerHandler.class);

    private final @NotNull Provider<BackupService> backupProvider;

    @Inject
    NodeBackupTriggerHandler(@NotNull final Provider<BackupService> backupProvider) {
        this.backupProvider = backupProvider;
    }

    @Override
    public void handle(
            @NotNull final DataImportTriggerRequest request,
            @NotNull final ResponseCallback response,
            @NotNull final String sender) {

        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");

        log.trace("Received data backup trigger request");

        // The sender's name is the only input to the prerequisite check. The request itself
        // supplies only the request type.
        final ListenableFuture<TriggerResult> resultFuture =
                Futures.transform(backupProvider.get().checkPrerequisites(sender),
                        status -> {
                            // A null status fails the mapped future with a NullPointerException,
                            // so no TriggerResult is built.
                            Preconditions.checkNotNull(status, "trigger status cannot be null");
                            return new TriggerResult(status);
                        },
                        MoreExecutors.directExecutor());

        // The reply is sent asynchronously by respond when resultFuture completes.
        respond(resultFuture, response, request.getRequestType());
    }
}
