/*
 * Handles a data export finished request. It schedules a backup in the repository using the
 * request's source and completion time, then sends an empty acknowledgment. Request and callback
 * are null-checked; the sender is not used. The repository comes from an injected provider
 * resolved at handling time.
 */
package app.backup;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import backup2.BackupRepository;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import dataexport.DataExportFinishedRequest;
import responses.ResponseCallback;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BackupTriggerHandler extends AbstractRequestHandler implements RequestHandler<DataExportFinishedRequest> {

    private static final Logger logger = LoggerFactory.getLogger(BackupTriggerHandler.class);

    /**
     * Provider whose get() is called inside handle, not at construction.
     */
    @NotNull
    private final Provider<BackupRepository> provider;

    @Inject
    BackupTriggerHandler(@NotNull final Provider<BackupRepository> provider) {
        this.provider = provider;
    }

    @Override
    public void handle(@NotNull final DataExportFinishedRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String sender) {

        //noinspection ConstantConditions
        Preconditions.checkNotNull(request, "Request must not be null");
        //noinspection ConstantConditions
        Preconditions.checkNotNull(callback, "Response must not be null");

        logger.trace("Received data backup trigger request");
        provider.get().scheduleBackup(request.getSource(), request.getCompletionTime());
        // The acknowledgment follows scheduleBackup synchronously, so if scheduling throws, no
        // reply is sent from here.
        callback.reply();
    }
}
