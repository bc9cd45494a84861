/*
 * Polls every RUNNING or SHUTTING_DOWN node with a ReplicationFinishedRequest on a fixed-rate
 * schedule. It stops once each node has answered true, denied the request or had no receiver, and
 * then completes the future that replicateData returns. replicateData starts the schedule. Each
 * tick runs replicateRound, which removes the shared finishedNodes set from the current node list
 * and completes when nothing is left. An exception in a round or a failed request fails the
 * future, and either outcome cancels the scheduled task. mode only chooses which progress message
 * is logged.
 */
package cluster4;

import cluster3.ReplicationFinishedRequest;

import callback.FutureResponseCallback;

import config2.ConfigReader;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cluster5.ClusterMessenger;

import request.RequestExecution;

public class DataReplicator {

	private static final Logger LOG = LoggerFactory.getLogger(DataReplicator.class);

	@NotNull
	private final ClusterManager nodeRegistry;

	@NotNull
	private final ClusterMessenger messenger;

	@NotNull
	private final ConfigReader configuration;

	@NotNull
	private final ScheduledExecutorService executor;

	//for logging
	@NotNull
	private final ReplicationMode mode;

	/**
	 * Completed at most once, and shared by the scheduled rounds and the response callbacks. Once
	 * it is done, later set or setException calls have no effect.
	 */
	private final SettableFuture<Void> completion = SettableFuture.create();

	/**
	 * Uses a synchronized set because response callbacks add to it on executor threads while
	 * rounds read it. Nodes enter it and are never removed.
	 */
	private final Set<String> finishedNodes = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Assigned before the completion callback is registered, so the callback can cancel the task
	 * even if the first round completes at once.
	 */
	private ScheduledFuture replicationTask;

	private int tickCount;

	private int logInterval;

	public DataReplicator(@NotNull final ClusterManager nodeRegistry,
	                      @NotNull final ClusterMessenger messenger,
	                      @NotNull final ConfigReader configuration,
	                      @NotNull final ScheduledExecutorService executor,
	                      @NotNull final ReplicationMode mode) {
		this.nodeRegistry = nodeRegistry;
		this.messenger = messenger;
		this.configuration = configuration;
		this.executor = executor;
		this.mode = mode;
	}

	@NotNull
	public ListenableFuture<Void> replicateData() {

		if (LOG.isDebugEnabled()) {
			LOG.debug("Replicating data from nodes {}.", nodeRegistry.getNodesWithStates(ClusterNodeState.RUNNING, ClusterNodeState.SHUTTING_DOWN));
		}

		final int retryInterval = configuration.getInt("cluster.retry_interval.replication_finished");

		// Turns the log period into a number of rounds, never below 1. For example, a 10000 ms log
		// interval with a 1000 ms retry interval logs every 10th round. A retry interval of 0
		// throws ArithmeticException here.
		logInterval = Math.max(1, configuration.getInt("cluster.merge-join-leave.log-interval") / retryInterval);

		replicationTask = executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					replicateRound();
				} catch (final Exception e) {
					completion.setException(e);
				}
			}
		}, 0, retryInterval, TimeUnit.MILLISECONDS);

		Futures.addCallback(completion, new FutureCallback<Void>() {
			@Override
			public void onSuccess(final Void result) {
				replicationTask.cancel(true);
			}

			@Override
			public void onFailure(@NotNull final Throwable e) {
				replicationTask.cancel(true);
			}
		}, executor);

		return completion;
	}

	public void replicateRound() {
		final Set<String> nodes = nodeRegistry.getNodesWithStates(ClusterNodeState.RUNNING,
				ClusterNodeState.SHUTTING_DOWN);
		synchronized (finishedNodes) {
			// Holds the set's lock because removeAll may iterate finishedNodes, and
			// Collections.synchronizedSet requires callers to guard iteration.
			nodes.removeAll(finishedNodes);
		}

		// Also completes at once when no node is RUNNING or SHUTTING_DOWN at all.
		if (nodes.isEmpty()) {
			completion.set(null);
			return;
		}

		logMergeProgress();

		// Each pending node is asked again every round, even if an earlier request is still
		// unanswered. A false answer leaves the node pending.
		for (final String nodeName : nodes) {
			Futures.addCallback(requestReplication(nodeName), new FutureCallback<Boolean>() {
				@Override
				public void onSuccess(final Boolean finished) {
					if (finished) {
						finishedNodes.add(nodeName);
						LOG.debug("Replication of data from node {} finished.", nodeName);
					}
				}

				@Override
				public void onFailure(final Throwable t) {
					completion.setException(t);
				}
			}, executor);
		}
	}

	private ListenableFuture<Boolean> requestReplication(@NotNull final String nodeName) {
		LOG.trace("Sending Replication finished request to {}.", nodeName);
		return messenger.sendRequestAsyncWithExecutor(ReplicationFinishedRequest.INSTANCE,
				nodeName,
				boolean.class, executor).submit(new ReplicationResponseHandler());
	}

	private void logMergeProgress() {
		// Logs on rounds 0, logInterval, 2 * logInterval and so on, so the first round with
		// pending nodes always logs.
		if (tickCount % logInterval == 0) {
			switch (mode) {
				case MERGE:
					LOG.info("Cluster merge process is still ongoing. Please do not shut down HiveMQ.");
					break;
				case JOIN:
					LOG.info("Cluster join process is still ongoing. Please do not shut down HiveMQ.");
					break;
			}
		}
		tickCount++;
	}

	public enum ReplicationMode {
		MERGE, JOIN
	}

	/**
	 * Treats a denial or a missing receiver as finished for that node by adding it to
	 * finishedNodes, so later rounds skip it. It answers false so the round's callback adds
	 * nothing a second time.
	 */
	private class ReplicationResponseHandler extends FutureResponseCallback<Boolean, ReplicationFinishedRequest> {

		@Override
		public void onDenied(@NotNull final RequestExecution<Boolean, ReplicationFinishedRequest> response) {
			final String nodeName = response.getLabel();
			finishedNodes.add(nodeName);
			future.set(false);
		}

		@Override
		public void onNoReceiver(@NotNull final RequestExecution<Boolean, ReplicationFinishedRequest> request) {
			final String nodeName = request.getLabel();
			finishedNodes.add(nodeName);
			future.set(false);
		}
	}
}
