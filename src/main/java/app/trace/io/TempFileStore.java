package app.trace.io;

import state.StatusReport;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Definition for looking up local recordings, reading chunks from their files, and removing local temporary
 * files
 */
public interface TempFileStore {

	/**
	 * Lookup for recording status by id
	 */
	StatusReport lookup(String recordingId, String nodeId, AtomicBoolean cancel);

	/**
	 * In the base store this returns null when the chunk can't be read.
	 */
	byte[] readChunk(String path, int chunk);

	boolean deleteLocal(String id, boolean removeFiles);

	/**
	 * Removes the entire temporary directory, not a single recording.
	 */
	void deleteAll() throws IOException;

	void scheduleDelete(String recordingId);

}
