package app.trace.io;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * Definition for inserting, finding, and removing downloads.
 * 
 * @param <T>
 *            type of object/Download
 */
public interface ActiveRegistry<T> {

	/**
	 * Inserts a download with its recording id
	 */
	void add(@NotNull T element);

	/**
	 * Removes download based on id
	 */
	void remove(@NotNull String recordingId);

	/**
	 * Cancels download
	 */
	void cancel(@NotNull String recordingId);

	/**
	 * Get an already created/scheduled or running download
	 * 
	 * @return null if a job with the given ID does not exist
	 */
	@Nullable
	T get(@NotNull String recordingId);
}
