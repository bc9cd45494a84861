package app.trace.io;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Interface for managing downloads and deleting their files
 */
public interface DownloadStore<T extends Download> {

	/**
	 * Cancel an ongoing Download attempt
	 */
	void cancel(@NotNull String recordingId);

	/**
	 * Registers a download so it can later be cancelled or removed by recording ID.
	 */
	void add(@NotNull T Download);

	/**
	 * Remove a ongoing Download attempt
	 */
	void remove(@NotNull String recordingId, boolean clearHandles);

	/**
	 * Remove the obtained Files from the System, after downloading
	 *
	 * @param id
	 *            of the Recording
	 * @return A Boolean signalling if the deletion was successful.
	 */
	@NotNull
	ListenableFuture<Boolean> deleteTempFiles(@NotNull String id, boolean clearHandles);

}
