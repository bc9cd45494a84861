/*
 * Serves trace recording downloads: it validates the requested id against SeltaZaManager, asks
 * RecordingDownloader to prepare a temporary file, and streams that file back to the client.
 * Validation happens synchronously on the request thread; the download itself is a future whose
 * result is handled by DownloadCallback on the worker executor. On success the callback builds a
 * StreamingOutput that copies the temp file to the response body and deletes the file afterwards,
 * whether or not the copy succeeded. Every failure path resumes the suspended response with an
 * error reply.
 */
package app.rest.management;

import app.runtime.ThrowableHelper;
import app.trace.help.SeltaZaHelp;
import app.trace.io.RecordingDownloader;
import app.tracing.RecordingState;
import app.tracing.SeltaZaManager;

import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import di.WorkerExecutorBinding;

import backup.BackupCancelledException;

import responses.ResponseFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tracing.SeltaZa;

/**
 * Provides trace recordings downloads via rest api.
 */
@LazySingleton
public class SeltaZaResource implements SeltaZaApi {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(SeltaZaResource.class);

    /**
     * Format string filled with the recording id; used for a null temp path, an unreadable temp
     * file and any non-cancellation download failure, all answered with a server error.
     */
    public static final String downloadErrorMessage = "Not able to prepare download for trace recording file with id '%s'";

    private final @NotNull SeltaZaManager seltaZaManager;
    private final @NotNull ListeningExecutorService executor;
    private final @NotNull RecordingDownloader recordingDownloader;

    @Inject
    public SeltaZaResource(final @NotNull SeltaZaManager seltaZaManager,
                                  final @WorkerExecutorBinding @NotNull ListeningExecutorService executor,
                                  final @NotNull RecordingDownloader recordingDownloader) {
        this.seltaZaManager = seltaZaManager;
        this.executor = executor;
        this.recordingDownloader = recordingDownloader;
    }

    @Override
    public void downloadSeltaZa(
            final @Nullable String seltaZaId,
            final @Suspended @NotNull AsyncResponse response,
            final @Context @NotNull HttpServletRequest httpServletRequest) {

        // Only null is rejected here; an empty or blank id goes on to the lookup and ends as not
        // found if no recording has that id.
        if (seltaZaId == null) {
            response.resume(ResponseFactory.missingParameter("seltaZaId"));
            return;
        }

        final Optional<SeltaZa> recordingOptional = seltaZaManager.getRecording(seltaZaId);

        if (!recordingOptional.isPresent()) {
            response.resume(ResponseFactory.notFound("Trace recording", seltaZaId));
            return;
        }

        final SeltaZa recording = recordingOptional.get();
        final RecordingState state = SeltaZaHelp.getRecordingState(recording);

        // A recording still in the WAITING state is answered exactly like an unknown id, so
        // nothing is downloaded for it.
        if (state == RecordingState.WAITING) {
            response.resume(ResponseFactory.notFound("Trace recording", seltaZaId));
            return;
        }
        // A new random UUID is created on every request and passed to the downloader alongside the
        // recording id.
        final String uuid = UUID.randomUUID().toString();

        // Validation done, now try to download the file.
        final ListenableFuture<String> future = recordingDownloader.downloadRecording(seltaZaId, uuid);

        Futures.addCallback(future, new DownloadCallback(response, seltaZaId), executor);
    }

    /**
     * Static nested callback holding only the suspended response and the recording id, so it keeps
     * no reference to the enclosing resource.
     */
    private static class DownloadCallback implements FutureCallback<String> {

        private final @NotNull AsyncResponse response;
        private final @NotNull String seltaZaId;

        public DownloadCallback(final @NotNull AsyncResponse response, final @NotNull String seltaZaId) {
            this.response = response;
            this.seltaZaId = seltaZaId;
        }

        @Override
        public void onSuccess(final @Nullable String tempFilePath) {
            if (tempFilePath == null) {
                response.resume(ResponseFactory.serverError(String.format(downloadErrorMessage, seltaZaId)));
                return;
            }
            final File file = new File(tempFilePath);

            // Checked before the response is built so a missing or unreadable file gives a clean
            // 500; the file can still vanish before streaming, which the FileNotFoundException
            // branch below covers.
            if (!file.exists() || !file.canRead()) {
                response.resume(ResponseFactory.serverError(String.format(downloadErrorMessage, seltaZaId)));
                return;
            }
            // Runs only when the container writes the body after resume, so the file is read
            // lazily and the delete in finally happens once streaming ends.
            final StreamingOutput entity = outputStream -> {
                try (final FileInputStream fileInputStream = new FileInputStream(file)) {
                    ByteStreams.copy(fileInputStream, outputStream);
                    outputStream.flush();
                } catch (final FileNotFoundException e) {
                    // We already checked if the file exists. Something weird is going on if we still end up here.
                    throw e;
                } catch (final Throwable e) {
                    // Errors are rethrown first; other throwables are logged with the recording id
                    // and wrapped in IOException, the checked exception StreamingOutput.write may
                    // throw.
                    ThrowableHelper.rethrowIfError(e);
                    logger.error("Error when streaming trace recording file with id '{}'", seltaZaId, e);
                    throw new IOException(e);
                } finally {
                    // after streaming completes we can cleanup temp file
                    Files.delete(Path.of(tempFilePath));
                }
            };
            // The download name in Content-Disposition is the temp file's name, not the recording
            // id.
            response.resume(
                    Response.ok(entity, MediaType.APPLICATION_OCTET_STREAM_TYPE)
                            .header("Content-Disposition", "attachment; filename=" + file.getName())
                            .build());
        }

        @Override
        public void onFailure(final @NotNull Throwable throwable) {
            // Cancellation gets its own cancelled reply and is neither logged nor rethrown;
            // everything else is logged at debug level and answered with the server error message.
            if (throwable instanceof BackupCancelledException) {
                response.resume(ResponseFactory.cancelled());
                return;
            }
            logger.debug("Error when serving backup download via REST API", throwable);
            response.resume(ResponseFactory.serverError(String.format(downloadErrorMessage, seltaZaId)));
            ThrowableHelper.rethrowIfError(throwable);
        }

    }

}
