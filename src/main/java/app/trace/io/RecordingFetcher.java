package app.trace.io;

import com.google.common.util.concurrent.ListenableFuture;
import state.StatusReport;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Interface for remote methods to list and download files
 */
public interface RecordingFetcher {

	/**
	 * @param id
	 *            recording to fetch
	 */
	ListenableFuture<List<StatusReport>> listRecordings(String id, String check);

	/**
	 * Fetch a chunk of a file by ID from a specific node
	 * 
	 * @param id
	 *            of the file
	 * @param slice
	 *            number of the file chunk
	 * @param node
	 *            to fetch from
	 */
	ListenableFuture<byte[]> fetchChunk(String id, int slice, String node);

	/**
	 * restFiles counts the files not yet started, and each started file decrements it.
	 */
	ListenableFuture<Void> copyFiles(StatusReport r, final DownloadJob job, final AtomicInteger restFiles);

	/**
	 * Sends the clean-up request to all nodes and collects one result per answer.
	 */
	ListenableFuture<List<Boolean>> cleanUp(String id);
}
