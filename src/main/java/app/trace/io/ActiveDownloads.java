/*
 * Keeps the download jobs currently in progress in a concurrent map keyed by each job's recording
 * id, so any thread can look them up, cancel them or drop them. The ActiveRegistry methods add and
 * get simply delegate to register and find.
 */
package app.trace.io;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;
import state.StatusReport;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry for saving currently active downloads
 */
@LazySingleton
@ThreadSafe
public class ActiveDownloads implements ActiveRegistry<DownloadJob> {

	@NotNull
	private final ConcurrentHashMap<String, DownloadJob> downloads;

	public ActiveDownloads() {
		super();
		this.downloads = new ConcurrentHashMap<String, DownloadJob>();
	}

	/**
	 * A second job with the same recording id replaces the first; ConcurrentHashMap rejects a null
	 * id with NullPointerException.
	 */
	public void register(@NotNull final DownloadJob element) {
		this.downloads.put(element.getRecordingId(), element);
	}

	@Override
	public void remove(@NotNull String recordingId) {
		this.downloads.remove(recordingId);
	}

	/**
	 * An unknown id does nothing; otherwise the job's flag is set and its future, if any, is
	 * cancelled with interruption.
	 */
	public void cancel(@NotNull String recordingId) {
		DownloadJob dj = this.downloads.get(recordingId);
		if (dj != null) {
			dj.cancel();
			ListenableFuture<List<StatusReport>> future = dj.getFuture();
			if (future != null) {
				future.cancel(true);
			}
		}
	}

	@Nullable
	public DownloadJob find(@NotNull String recordingId) {
		return this.downloads.get(recordingId);
	}

	@Override
	@Nullable
	public DownloadJob get(@NotNull String t) {
		return find(t);
	}

	@Override
	public void add(@NotNull DownloadJob element) {
		register(element);
	}

}
