/*
 * Serves a backup file download in two asynchronous stages on the injected worker executor.
 * downloadBackupFile rejects a null or blank id, sets a 15-minute timeout and requests the backup
 * list from BackupService. BackupListCallback then finds the entry whose encoded timestamp folder
 * name equals the id, and asks BackupPathProvider to resolve a local path under a fresh request
 * id. BackupFileCallback checks that file and resumes with a streaming octet-stream response. Each
 * failure branch resumes the AsyncResponse with an error, and the streaming body returns the
 * request id to the provider through remove once writing ends.
 */
package app.rest.management;

import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import responses.AppTimeZone;
import responses.ResponseFactory;
import codec2.ClientIdCodec;
import backup.BackupCancelledException;
import app.backup2.BackupPathProvider;
import app.runtime.ThrowableHelper;
import backup2.BackupService;
import backup3.BackupEntry;
import di.WorkerExecutorBinding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class BackupFileResource implements BackupFileApi {

    private static final Logger logger = LoggerFactory.getLogger(BackupFileResource.class);

    /**
     * Format string with one %s for the backup id; for the id "abc" it yields "Not able to prepare
     * download for backup file with id 'abc'". It is used for internal errors once the id is
     * known, in both callbacks.
     */
    public static final String PREPARE_DOWNLOAD_ERROR= "Not able to prepare download for backup file with id '%s'";

    @NotNull
    private final BackupService backupCatalog;

    @NotNull
    private final BackupPathProvider backupFileService;

    /**
     * Worker executor on which both callbacks run; the same instance is passed to
     * BackupListCallback so that the second stage also runs on it.
     */
    @NotNull
    private final ListeningExecutorService executor;

    @Inject
    public BackupFileResource(@NotNull final BackupService backupCatalog,
                              @NotNull final BackupPathProvider backupFileService,
                              @WorkerExecutorBinding @NotNull final ListeningExecutorService executor) {

        this.backupCatalog = backupCatalog;
        this.backupFileService = backupFileService;
        this.executor = executor;
    }

    @Override
    public void downloadBackupFile(@Nullable final String backupId,
                                   @NotNull final AsyncResponse response) {

        // isBlank also rejects whitespace-only ids such as "  ". These get a 400 before any
        // timeout or asynchronous work is set up.
        if (backupId == null || backupId.isBlank()) {
            response.resume(ResponseFactory.missingParameter("backupId"));
            return;
        }

        // The timeout applies only until resume is called. After the streaming response has been
        // resumed, the file copy runs outside it. If the timeout expires first, the handler
        // resumes with a timeout response.
        response.setTimeout(15, TimeUnit.MINUTES);
        response.setTimeoutHandler(resp ->
                resp.resume(ResponseFactory.timeout("Download for backup timed out")));

        // The list callback runs on the worker executor rather than on the thread that completes
        // the future.
        Futures.addCallback(backupCatalog.getBackupNames(),
                new BackupListCallback(backupFileService, response, backupId, executor),
                executor);
    }

    private static class BackupListCallback implements FutureCallback<List<BackupEntry>> {

        @NotNull
        private final BackupPathProvider backupFileService;

        @NotNull
        private final AsyncResponse response;

        @NotNull
        private final String backupId;

        @NotNull
        private final ListeningExecutorService executor;

        public BackupListCallback(@NotNull final BackupPathProvider backupFileService,
                                  @NotNull final AsyncResponse response,
                                  @NotNull final String backupId,
                                  @NotNull final ListeningExecutorService executor) {
            this.backupFileService = backupFileService;
            this.response = response;
            this.backupId = backupId;
            this.executor = executor;
        }

        @Override
        public void onSuccess(@Nullable final List<BackupEntry> backupEntries) {
            // Catches Throwable so that any exception while matching entries or starting path
            // resolution still resumes the request with a 500. The response is resumed before
            // rethrowIfError, so the client gets an answer first.
            try {
                // A null or empty list cannot contain a match, so the request gets a 404 without
                // scanning.
                if (backupEntries == null || backupEntries.isEmpty()) {
                    response.resume(ResponseFactory.notFound("Backup file", backupId));
                    return;
                }

                BackupEntry backupEntry = null;
                for (final BackupEntry entry : backupEntries) {
                    // The URL carries the encoded form of an entry's backup id, so each id is encoded
                    // and compared rather than the id being decoded. If two ids encode alike,
                    // the first one in list order wins.
                    if (ClientIdCodec.encode(AppTimeZone.toFolderName(entry.getTimestamp())).equals(backupId)) {
                        backupEntry = entry;
                        break;
                    }
                }
                if (backupEntry == null) {
                    response.resume(ResponseFactory.notFound("backup file", backupId));
                    return;
                }

                // A fresh random id is created per download. The same value goes to
                // resolveBackupPath and later to remove(), which lets the provider pair the two
                // calls.
                final String requestId = UUID.randomUUID().toString();
                // The second stage also runs on the worker executor; the provider's future yields
                // the local file path as a string.
                Futures.addCallback(backupFileService.resolveBackupPath(backupEntry, requestId),
                        new BackupFileCallback(response, backupId, backupFileService, requestId),
                        executor);
            } catch (final Throwable e) {
                logger.debug("Error when trying to start backup download via REST API", e);
                response.resume(ResponseFactory.internalError(String.format(PREPARE_DOWNLOAD_ERROR, backupId)));
                ThrowableHelper.rethrowIfError(e);
            }
        }

        @Override
        public void onFailure(@NotNull final Throwable t) {
            // Fetching the list itself failed, so the message carries no backup id.
            logger.debug("Error when trying to find backup file for download via REST API", t);
            response.resume(ResponseFactory.internalError("Not able to fetch download files"));
            ThrowableHelper.rethrowIfError(t);
        }
    }

    /**
     * Second stage: turns the resolved path into the HTTP response, and releases the path through
     * remove when streaming finishes.
     */
    private static class BackupFileCallback implements FutureCallback<String> {
        @NotNull
        private final AsyncResponse response;

        @NotNull
        private final BackupPathProvider backupFileService;

        @NotNull
        private final String backupId;

        @NotNull
        private final String requestId;

        public BackupFileCallback(@NotNull final AsyncResponse response,
                                  @NotNull final String backupId,
                                  @NotNull final BackupPathProvider backupFileService,
                                  @NotNull final String requestId) {
            this.response = response;
            this.backupFileService = backupFileService;
            this.backupId = backupId;
            this.requestId = requestId;
        }

        @Override
        public void onSuccess(@Nullable final String path) {
            // A null path means there is no file to serve, and it is answered with a 500.
            if (path == null) {
                response.resume(ResponseFactory.internalError(String.format(PREPARE_DOWNLOAD_ERROR, backupId)));
                return;
            }

            final File file = new File(path);
            // Checked before resuming so that a missing or unreadable file still yields a JSON 500
            // rather than a broken stream.
            if (!file.exists() || !file.canRead()) {
                response.resume(ResponseFactory.internalError(String.format(PREPARE_DOWNLOAD_ERROR, backupId)));
                return;
            }

            // the path is released after streaming, whether it succeeded or not
            final StreamingOutput output = out -> {
                // The file is opened only when the container writes the body, after resume, so it
                // can disappear between the check above and this point.
                try (final FileInputStream input = new FileInputStream(file)) {
                    ByteStreams.copy(input, out);
                    out.flush();
                } catch (final FileNotFoundException e) {
                    logger.debug("Backup file for download via REST API is no longer available", e);
                    // Rethrown unchanged because it is already an IOException, which write is
                    // allowed to throw.
                    throw e;
                } catch (final Throwable t) {
                    logger.debug("Error when streaming backup file via REST API", t);
                    ThrowableHelper.rethrowIfError(t);
                    // StreamingOutput.write may throw only IOException and
                    // WebApplicationException, so any other throwable is wrapped here after the
                    // helper call.
                    throw new IOException(t);
                } finally {
                    // Runs after a successful copy and after every failure, releasing the path
                    // registered under requestId.
                    backupFileService.remove(requestId, true);
                }
            };

            // The file's own name is sent in Content-Disposition as an attachment, so clients save
            // the body as a file instead of displaying it.
            response.resume(Response.ok(output, MediaType.APPLICATION_OCTET_STREAM_TYPE)
                    .header("Content-Disposition", "attachment; filename=" + file.getName())
                    .build());
        }

        @Override
        public void onFailure(@NotNull final Throwable t) {
            // Cancellation gets its own response and, unlike the other failures, is not logged.
            if (t instanceof BackupCancelledException) {
                response.resume(ResponseFactory.cancelled());
                return;
            }
            logger.debug("Error when serving backup download via REST API", t);
            response.resume(ResponseFactory.internalError(String.format(PREPARE_DOWNLOAD_ERROR, backupId)));
            ThrowableHelper.rethrowIfError(t);
        }
    }

}
