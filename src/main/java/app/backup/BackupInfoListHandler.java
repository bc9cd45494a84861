/*
 * Replies to a data export list request with the repository's backup names, wrapped in an
 * EntryListHolder. The repository provider is resolved inside handle. Only the callback is
 * null-checked, since neither the request nor the sender is read.
 */
package app.backup;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import backup2.BackupRepository;
import app.backup3.EntryListHolder;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import dataexport.DataExportListRequest;
import responses.ResponseCallback;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BackupInfoListHandler extends AbstractRequestHandler implements RequestHandler<DataExportListRequest> {

    private static final Logger logger = LoggerFactory.getLogger(BackupInfoListHandler.class);

    /**
     * Provider whose get() runs once per handled request, not when the handler is constructed.
     */
    @NotNull
    private final Provider<BackupRepository> provider;

    @Inject
    BackupInfoListHandler(@NotNull final Provider<BackupRepository> provider) {
        this.provider = provider;
    }

    @Override
    public void handle(@NotNull final DataExportListRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String sender) {

        //noinspection ConstantConditions
        Preconditions.checkNotNull(callback, "Response must not be null");

        logger.trace("Received data backup cancel request");
        // Listing and reply run synchronously on the calling thread; whatever listBackupNames
        // returns is wrapped as-is.
        callback.reply(new EntryListHolder(provider.get().listBackupNames()));
    }
}
