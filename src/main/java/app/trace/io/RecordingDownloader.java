package app.trace.io;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The future from downloadRecording completes from a callback, not when the request is sent.
 */
public interface RecordingDownloader extends DownloadStore<DownloadJob> {

	/**
	 * Initiate a download for a specific recording by ID.
	 *
	 * @return a {@link ListenableFuture} with the result of the started download.
	 */
	@NotNull ListenableFuture<String> downloadRecording(@NotNull String recordingId, @NotNull String owner);

}
