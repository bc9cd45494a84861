/*
 * Replies to a data export list info request with the repository's backups, wrapped in an
 * EntrySetHolder. The repository is obtained through a provider at handling time. Only the
 * callback is null-checked, because the request and sender are not read.
 */
package app.backup;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import backup2.BackupRepository;
import app.backup3.EntrySetHolder;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import dataexport.DataExportListInfoRequest;
import responses.ResponseCallback;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BackupInfoSetHandler extends AbstractRequestHandler implements RequestHandler<DataExportListInfoRequest> {

    private static final Logger logger = LoggerFactory.getLogger(BackupInfoSetHandler.class);

    /**
     * Provider resolved per request inside handle rather than held as a repository instance.
     */
    @NotNull
    private final Provider<BackupRepository> provider;

    @Inject
    BackupInfoSetHandler(@NotNull final Provider<BackupRepository> provider) {
        this.provider = provider;
    }

    @Override
    public void handle(@NotNull final DataExportListInfoRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String sender) {

        //noinspection ConstantConditions
        Preconditions.checkNotNull(callback, "Response must not be null");

        logger.trace("Received data backup list info request");
        // The backups are fetched and the reply is sent synchronously, with listBackups' result
        // passed unchanged to the holder.
        callback.reply(new EntrySetHolder(provider.get().listBackups()));
    }
}
