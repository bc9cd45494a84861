/*
 * Runs a recording download across the cluster. downloadRecording asks every node for status
 * reports, registers a DownloadJob and hands the reports to a ListFilesCallback, which decides the
 * returned future. copyFiles starts copying one report's files into a folder named after the
 * report under the temporary directory, fetching chunks remotely and passing progress on to
 * DownloadChunkCallback. deleteTempFiles clears local temporary files, asks all nodes to clean up
 * and folds their answers into one Boolean. All remote requests go through the ClusterMessenger,
 * and callbacks run on the control-center executor.
 */
package app.trace.io;

import app.cluster4.ClusterIdGenerator;
import app.trace.TraceChunkCleanUpCallback;
import app.trace.TraceChunkGetCallback;
import app.trace.TraceListFilesCallback;
import app.trace.download.DownloadChunkCallback;
import app.trace.download.ListFilesCallback;
import app.tracing.SeltaZaManager;
import storage.DataDirectory;
import callback.FutureResponseCallback;
import cluster5.ClusterMessenger;
import cluster5.Factory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.UnmodifiableIterator;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import config2.ConfigReader;
import controlcenter.ControlCenterExecutor;
import controlcenter.model.CountingEventBus;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.inject.Inject;
import labels.NamedLink;
import labels.RankedItem;
import state.StatusReport;
import seltaza.SeltaZaChunkCleanUpRequest;
import seltaza.SeltaZaChunkGetRequest;
import seltaza.SeltaZaListFilesRequest;

@LazySingleton
public class RecordingDownloaderImpl extends RecordingStoreBase implements RecordingFetcher {

	private final ClusterMessenger client;
	private final CountingEventBus errorSink;
	private final ListeningExecutorService executor;
	private final RecordingFactory recordingFactory;
	private final CleanupResultFactory cleanUpFactory;

	@Inject
	public RecordingDownloaderImpl(final DataDirectory dataDirectory, final ClusterMessenger client,
			final ClusterIdGenerator clusterIdGenerator, final SeltaZaManager configuration,
			final ConfigReader reader, final @ControlCenterExecutor ListeningExecutorService executor,
			final @ControlCenterExecutor ListeningScheduledExecutorService scheduler, final ActiveDownloads registry,
			final CountingEventBus errorSink) {

		super(dataDirectory, configuration, clusterIdGenerator, reader, scheduler, registry);
		this.client = client;
		this.executor = executor;
		this.errorSink = errorSink;
		// Each factory returns a new response callback from every get call.
		recordingFactory = new RecordingFactory();
		cleanUpFactory = new CleanupResultFactory();
	}

	/**
	 * Request the files of a recording from all nodes and hand the received reports to a
	 * {@link ListFilesCallback}.
	 *
	 * @return a future that is completed by the callback
	 */
	@Override
	public @NotNull ListenableFuture<String> downloadRecording(@NotNull final String id,
			@NotNull final String owner) {
		// Only ListFilesCallback receives a reference to this future, so its outcome is decided
		// there.
		final SettableFuture<String> answer = SettableFuture.create();
		final ListenableFuture<List<StatusReport>> list = listRecordings(id, owner);

		final DownloadJob job = new DownloadJob(list, owner, id, super.dataDir);
		// The job is registered in ActiveDownloads before the callback is attached, so it can
		// already be found or cancelled while the listing is in flight.
		super.add(job);

		final ListFilesCallback cb = new ListFilesCallback(job, answer, tmpDir, diskSpaceThreshold, errorSink,
				executor, this);
		Futures.addCallback(list, cb, executor);

		return answer;
	}

	@Override
	public ListenableFuture<Void> copyFiles(final StatusReport report, final DownloadJob job,
			final AtomicInteger filesLeft) {

		final String counterName = report.getName();
		final String recordingId = job.getRecordingId();
		final ImmutableMap<String, Integer> files = report.getCounters();
		// Example: tmpDir /w/tmp/, recording 7 and report name n1 give /w/tmp/7/n1.
		final String base = tmpDir + recordingId + "/" + counterName;
		// When mkdirs reports false, an error event is posted and an already completed future is
		// returned, so callers waiting on it don't hang.
		if (!new File(base).mkdirs()) {
			errorSink.postEvent(new NamedLink(recordingId, "Can not write temporary files",
					counterName));
			return Futures.immediateFuture(null);
		}

		final UnmodifiableIterator<Map.Entry<String, Integer>> iterator = files.entrySet().iterator();
		// Only the first file is started here; the iterator and the shared counters are handed to
		// DownloadChunkCallback together with this file's state.
		if (iterator.hasNext()) {
			final Map.Entry<String, Integer> file = iterator.next();
			// Chunk counter for this file: the first fetch uses slice 0 and leaves the counter at
			// 1 for the callback.
			final AtomicInteger count = new AtomicInteger();
			final String traceName = file.getKey();
			final int length = file.getValue();

			// filesLeft is shared across reports. Each file started lowers it by one and posts the
			// new value as progress, so 5 becomes 4.
			errorSink.postEvent(new RankedItem(recordingId, filesLeft.decrementAndGet()));
			// The report's name serves as the node argument of fetchChunk.
			final ListenableFuture<byte[]> chunk = fetchChunk(traceName, count.getAndIncrement(), counterName);
			final SettableFuture<Void> chunkAnswer = SettableFuture.create();

			final DownloadChunkCallback cb = new DownloadChunkCallback(count, length, job, iterator, file, base,
					traceName, counterName, chunkAnswer, filesLeft, errorSink, executor, this);
			Futures.addCallback(chunk, cb, executor);
			return chunkAnswer;
		}
		// A report with no files ends with an error event and an immediately completed future.
		errorSink.postEvent(new NamedLink(recordingId, "Can not find trace recording files", counterName));
		return Futures.immediateFuture(null);
	}

	/**
	 * Delete temporary files on the local node and request their clean-up on all nodes.
	 */
	@Override
	public ListenableFuture<Boolean> deleteTempFiles(final String id, final boolean clearHandles) {
		// Local files are cleared first and that boolean result is not used; the returned future
		// reflects only the remote answers.
		super.deleteLocal(id, clearHandles);

		final SettableFuture<Boolean> chunkAnswer = SettableFuture.create();
		final FutureCallback<List<Boolean>> cb = new FutureCallback<List<Boolean>>() {

			@Override
			public void onSuccess(@Nullable final List<Boolean> results) {
				handleResults(results);
			}

			void handleResults(@Nullable final List<Boolean> results) {
				if (results == null) {
					chunkAnswer.setException(new NullPointerException("Result null after clean up request"));
					return;
				}
				// Any null or false answer makes the result false: [true, false, true] gives
				// false, while an empty list gives true.
				for (final Boolean result : results) {
					if (result == null || !result) {
						chunkAnswer.set(false);
						return; // if one result is false, we consider the clean-up not to be
						// successful
					}
				}
				chunkAnswer.set(true);
			}

			@Override
			public void onFailure(final Throwable arg0) {
				// Messenger failures pass through unchanged as the future's exception.
				chunkAnswer.setException(arg0);
			}
		};

		Futures.addCallback(cleanUp(id), cb, executor);
		return chunkAnswer;
	}

	/*********
	 * Remote
	 ******/

	@Override
	public ListenableFuture<List<StatusReport>> listRecordings(final String id, final String node) {
		final SeltaZaListFilesRequest request = new SeltaZaListFilesRequest(id, node);
		// Sent to every node together with recordingFactory, which yields a new
		// TraceListFilesCallback on each get call.
		return client.sendRequestToAll(request, StatusReport.class, recordingFactory, false);
	}

	@Override
	public ListenableFuture<byte[]> fetchChunk(final String file, final int slice, final String node) {
		// Sent only to the given node, unlike listing and clean-up, with a new
		// TraceChunkGetCallback attached for the reply.
		return client.sendRequestAsyncWithExecutor(new SeltaZaChunkGetRequest(file, slice),
				node, byte[].class, executor)
				.submit(new TraceChunkGetCallback());
	}

	@Override
	public ListenableFuture<List<Boolean>> cleanUp(final String id) {
		final SeltaZaChunkCleanUpRequest request = new SeltaZaChunkCleanUpRequest(id);
		// Goes to every node; deleteTempFiles reduces the per-node Boolean list to one value.
		return client.sendRequestToAll(request, Boolean.class, cleanUpFactory, false);
	}

	// ***************OBJECT FACTORIES*********************

	@VisibleForTesting
	static class RecordingFactory implements Factory<StatusReport, SeltaZaListFilesRequest> {

		@Override
		public FutureResponseCallback<StatusReport, SeltaZaListFilesRequest> get() {
			return new TraceListFilesCallback();
		}
	}

	@VisibleForTesting
	static class CleanupResultFactory implements Factory<Boolean, SeltaZaChunkCleanUpRequest> {

		@Override
		public FutureResponseCallback<Boolean, SeltaZaChunkCleanUpRequest> get() {
			return new TraceChunkCleanUpCallback();
		}
	}

}
