/*
 * Serves one chunk of a backup file to another cluster node. It first asks the cluster store how
 * the sender's node version compares with 4.4.0. When that future completes, the anonymous
 * callback works out the file name, rewriting the date folder for older senders, and replies with
 * the chunk read from the backup repository. Names without the .backup suffix, and paths too short
 * to hold a date folder, get an empty content reply; a failed version lookup gets FAILED.
 */
package app.backup;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import backup2.BackupRepository;
import app.backup3.BackupFileContent;
import cluster4.ClusterStore;
import responses.AppTimeZone;
import app.runtime.ThrowableHelper;
import app.core.UiUtils;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import dataexport.FileChunkRequest;
import responses.ResponseCallback;
import responses.ResponseStatus;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class BackupFileChunkHandler extends AbstractRequestHandler implements RequestHandler<FileChunkRequest> {

    private static final Logger logger = LoggerFactory.getLogger(BackupFileChunkHandler.class);

    @NotNull
    private final Provider<BackupRepository> repository;
    @NotNull
    private final Provider<ClusterStore> clusterStore;

    @Inject
    BackupFileChunkHandler(@NotNull final Provider<BackupRepository> repositoryProvider,
                           @NotNull final Provider<ClusterStore> clusterStoreProvider) {
        this.repository = repositoryProvider;
        this.clusterStore = clusterStoreProvider;
    }

    @Override
    public void handle(@NotNull final FileChunkRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String sender) {

        //noinspection ConstantConditions
        Preconditions.checkNotNull(request, "Request must not be null");
        //noinspection ConstantConditions
        Preconditions.checkNotNull(callback, "Response must not be null");

        logger.trace("Received file chunk request");

        // The raw FutureCallback gives onSuccess an Object, which is cast to Integer. The direct
        // executor runs the callback on whichever thread completes the version future, so the
        // repository read happens there too.
        Futures.addCallback(clusterStore.get().compareNodeVersion(sender, "4.4.0"), new FutureCallback() {


            // Not an override: onSuccess calls it with the comparison result. A negative value
            // marks a sender below 4.4.0, while zero, a positive value or null skips the rewrite.
            public void handleVersion(@Nullable final Integer result) {

                // Checked before any path handling, so a name without the .backup suffix never
                // reaches the repository.
                if ( !request.getFileName().endsWith(".backup")) {
                    callback.reply(new BackupFileContent(new byte[0]));
                    return;
                }

                String filename = request.getFileName();
                if ( result != null && result < 0) {
                    // Sender compares below 4.4.0: the date folder of the path is converted and re-formatted.
                    final String[] parts = filename.split(Pattern.quote(File.separator));
                    // The date folder is the second-to-last element, so a bare name such as
                    // x.backup yields one part and gets an empty reply.
                    if (parts.length < 2) {
                        callback.reply(new BackupFileContent(new byte[0]));
                        return;
                    }
                    final String dateString = parts[parts.length - 2];
                    // Parses the folder name as yyyyMMdd-HHmmss local time, converts it to a zoned
                    // instant and formats its epoch milliseconds through AppTimeZone. A folder not
                    // in that form throws DateTimeParseException out of handleVersion.
                    final String newDateString = AppTimeZone.format(UiUtils.toZonedDateTime(LocalDateTime.parse(dateString, DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))).toInstant().toEpochMilli());
                    // replaceAll treats the date text as a regex and replaces every occurrence in
                    // the path, not just the folder segment.
                    filename = filename.replaceAll(dateString, newDateString);
                }

                final BackupFileContent backupContent = repository.get().findBackup(filename, request.getChunkNumber());
                callback.reply(backupContent);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                // The FAILED reply is sent before the error is logged, so a logging problem cannot
                // hold back the response.
                callback.reply(ResponseStatus.FAILED);
                ThrowableHelper.logError("Exception during " + request.getRequestType() + " handling.", throwable);
            }

            @Override
            public void onSuccess(@Nullable final Object result) {

                handleVersion((Integer) result);
            }
        }, MoreExecutors.directExecutor());
    }
}
