/*
 * Holds one download's state: the future of its status reports, its identifying strings, a cancel
 * flag, and a size that callers set later.
 */
package app.trace.io;

import com.google.common.util.concurrent.ListenableFuture;
import state.StatusReport;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadJob implements Download {

	private final ListenableFuture<List<StatusReport>> future;
	private final String recordingId;
	private final String owner;
	private final String target;
	/**
	 * Atomic so that a cancel set on one thread is seen by isCancelled calls on other threads.
	 */
	private final AtomicBoolean cancelled;
	private long size;

	public DownloadJob(ListenableFuture<List<StatusReport>> future, String recordingId, String owner, String target) {
		this.future = future;
		this.recordingId = recordingId;
		this.owner = owner;
		this.target = target;
		this.cancelled = new AtomicBoolean(false);
	}

	/**
	 * Only raises the flag and leaves the future running, which is why ActiveDownloads.cancel also
	 * cancels the future.
	 */
	public void cancel() {
		this.cancelled.set(true);
	}

	public boolean isCancelled() {
		return this.cancelled.get();
	}

	public ListenableFuture<List<StatusReport>> getFuture() {
		return future;
	}

	public String getRecordingId() {
		return recordingId;
	}

	public String getOwner() {
		return owner;
	}

	public long getSize() {
		return size;
	}

	@Override
	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public String getTarget() {
		return this.target;
	}

}
