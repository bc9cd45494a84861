/*
 * Fetches a map of node states from the cluster and applies it to the local node registry and two
 * bucket registries. synchronizeState skips the fetch when the cluster name equals the local node
 * id. Otherwise it sends a ClusterAllStatesRequest through fetchStates and hands the result to
 * StateTransitionCallback, which completes the returned future. The callback picks a path from the
 * registry's state for the cluster name. applyPrimaryStates only mirrors states into the
 * registries, while transitionNodes also starts join and leave through the ClusterManager2
 * handler. Both paths act on an entry only if its node resolves to an address in the current
 * channel view and this messenger is not leader.
 */
package cluster4;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Provider;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.metrics2.MetricSet;

import app.runtime.ThrowableHelper;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jgroups.Address;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cluster3.ClusterAllStatesRequest;

import cluster5.ClusterMessenger;

import bucket.BucketRegistry;

import qualifiers.ClusterQualifier;
import qualifiers.ClusterStoreQualifier;

import app.guice.annotations.PoolExecutor;

import statefetch.StateFetchCallback;

@Singleton
public class DefaultStateSynchronizer implements StateSynchronizer {

	@NotNull
	private final ClusterManager nodeRegistry;

	@NotNull
	private final ClusterMessenger messenger;

	@NotNull
	private final BucketRegistry clusterNodeSet;

	@NotNull
	private final BucketRegistry ownerNodeSet;

	@NotNull
	private final ListeningExecutorService executor;

	@NotNull
	private final Provider<ClusterManager2> transitionHandlerProvider;

	@NotNull
	private final MetricSet metrics;

	@Inject
	public DefaultStateSynchronizer(@NotNull final ClusterManager nodeRegistry,
	                                @NotNull final ClusterMessenger messenger,
	                                @ClusterQualifier @NotNull final BucketRegistry clusterNodeSet,
	                                @ClusterStoreQualifier @NotNull final BucketRegistry ownerNodeSet,
	                                @PoolExecutor @NotNull final ListeningExecutorService executor,
	                                @NotNull final Provider<ClusterManager2> transitionHandlerProvider,
	                                @NotNull final MetricSet metrics) {
		this.nodeRegistry = nodeRegistry;
		this.messenger = messenger;
		this.clusterNodeSet = clusterNodeSet;
		this.ownerNodeSet = ownerNodeSet;
		this.executor = executor;
		this.transitionHandlerProvider = transitionHandlerProvider;
		this.metrics = metrics;

	}

	@Override
	@NotNull
	public ListenableFuture<Void> synchronizeState() {
		// Returns an already completed future, without sending any request, when these two ids
		// match.
		if (messenger.getClusterName().equals(messenger.getLocalNodeId())) {
			return Futures.immediateFuture((Void) null);
		}
		final SettableFuture<Void> future = SettableFuture.create();
		// The handler is taken from the provider on every call, not once at construction.
		Futures.addCallback(fetchStates(), new StateTransitionCallback(future, nodeRegistry,
				clusterNodeSet,
				ownerNodeSet, transitionHandlerProvider.get(), messenger, metrics), executor);
		return future;
	}

	@NotNull
	@Override
	public ListenableFuture<Map> fetchStates() {
		return fetchStates(new StateFetchCallback(this));
	}

	@NotNull
	public ListenableFuture<Map> fetchStates(@NotNull final StateFetchCallback callback) {
		final String localNodeId = messenger.getLocalNodeId();
		// Addresses the request to the local node id. The given callback turns the response into
		// the raw Map future.
		return messenger.sendRequestAsyncWithExecutor(ClusterAllStatesRequest.INSTANCE, localNodeId, Map.class, executor).submit(callback);
	}


	/**
	 * Handles the state fetch response from the cluster
	 */
	static class StateTransitionCallback implements FutureCallback {
		private static final Logger LOG = LoggerFactory.getLogger(StateTransitionCallback.class);

		@NotNull
		private final SettableFuture<Void> completion;

		@NotNull
		private final ClusterManager nodeRegistry;

		@NotNull
		private final BucketRegistry clusterNodeSet;

		@NotNull
		private final BucketRegistry ownerNodeSet;

		@NotNull
		private final ClusterManager2 transitionHandler;

		@NotNull
		private final ClusterMessenger messenger;

		@NotNull
		private final MetricSet metrics;

		StateTransitionCallback(@NotNull final SettableFuture<Void> completion,
		                               @NotNull final ClusterManager nodeRegistry,
		                               @NotNull final BucketRegistry clusterNodeSet,
		                               @NotNull final BucketRegistry ownerNodeSet,
		                               @NotNull final ClusterManager2 transitionHandler,
		                               @NotNull final ClusterMessenger messenger,
		                               @NotNull final MetricSet metrics) {
			this.completion = completion;
			this.nodeRegistry = nodeRegistry;
			this.clusterNodeSet = clusterNodeSet;
			this.ownerNodeSet = ownerNodeSet;
			this.transitionHandler = transitionHandler;
			this.messenger = messenger;
			this.metrics = metrics;
		}

		/**
		 * The registry state of the cluster name picks the path: null, UNKNOWN, NOT_JOINED or
		 * MERGE_MINORITY lead to mirroring, and any other state leads to transitioning. An
		 * exception thrown by either path leaves completion unset.
		 */
		public void applyStates(@Nullable final Map states) {
			if (states == null) {
				// no states returned
				completion.set(null);
				return;
			}
			if (ClusterNodeState.isOneOf(nodeRegistry.getNodeState(
					messenger.getClusterName()), null,
					ClusterNodeState.UNKNOWN, ClusterNodeState.NOT_JOINED, ClusterNodeState.MERGE_MINORITY)) {
				// we are not joined to the cluster, just apply the states after verification
				applyPrimaryStates(states);
			} else {
				// we are joined, take the states and transition them.
				transitionNodes(states);
			}
			completion.set(null);
		}

		private void applyPrimaryStates(final Map<String, ClusterNodeState> states) {
			for (final Map.Entry<String, ClusterNodeState> entry : states.entrySet()) {
				final ClusterNodeState currentNodeState = nodeRegistry.getNodeState(entry.getKey());
				// Skips entries whose state already matches. A node with no local state counts as
				// differing.
				if (currentNodeState == null || currentNodeState != entry.getValue()) {
					// Apply only if the node is a member of the current view
					final Address sourceAddress = messenger.lookupAddress(entry.getKey());
					if (sourceAddress != null && !messenger.isLeader() &&
							messenger.getChannel().getView().containsMember(sourceAddress)) {
						LOG.trace("Accepting primary partition state {} for node {}", entry.getValue(), entry.getKey());
						// no transition logic, only keep the buckets in sync
						switch (entry.getValue()) {
							case NOT_JOINED:
							case MERGE_MINORITY:
								clusterNodeSet.removeNode(entry.getKey());
								ownerNodeSet.removeNode(entry.getKey());
								nodeRegistry.setNodeState(entry.getKey(), entry.getValue());
								break;
							case JOINING:
							case MERGING:
								clusterNodeSet.removeNode(entry.getKey());
								ownerNodeSet.addNode(entry.getKey());
								nodeRegistry.setNodeState(entry.getKey(), entry.getValue());
								break;
							case RUNNING:
								clusterNodeSet.addNode(entry.getKey());
								ownerNodeSet.addNode(entry.getKey());
								nodeRegistry.setNodeState(entry.getKey(), entry.getValue());
								break;
							default:
								//do nothing
						}
					} else {
						// Counts each entry refused because it has no address, is outside the
						// view, or arrived while this node is leader.
						metrics.rejectedStateCounter().inc();
					}
				}
			}
		}

		private void transitionNodes(final Map<String, ClusterNodeState> states) {
			for (final Map.Entry<String, ClusterNodeState> entry : states.entrySet()) {
				final ClusterNodeState currentState = nodeRegistry.getNodeState(entry.getKey());
				if (currentState != null && currentState == entry.getValue()) {
					// state is already up to date, continue with next entry
					continue;
				}
				// Make sure the source is trusted
				final Address sourceAddress = messenger.lookupAddress(entry.getKey());
				// Unlike applyPrimaryStates, an entry that fails this check is dropped without
				// being counted.
				if (sourceAddress != null && !messenger.isLeader() &&
						messenger.getChannel().getView().containsMember(sourceAddress)) {
					// we potentially have to join the node or leave the node based on the given state
					LOG.trace("Transitioning node {} to state {}", entry.getKey(), entry.getValue());
					switch (entry.getValue()) {
						case NOT_JOINED:
						case MERGE_MINORITY:
							clusterNodeSet.removeNode(entry.getKey());
							ownerNodeSet.removeNode(entry.getKey());
							nodeRegistry.setNodeState(entry.getKey(), entry.getValue());
							break;
						case JOINING:
						case MERGING:
							clusterNodeSet.removeNode(entry.getKey());
							ownerNodeSet.addNode(entry.getKey());
							nodeRegistry.setNodeState(entry.getKey(), entry.getValue());
							// Records the new state before starting the join. The future that
							// joinCluster returns is not awaited here.
							transitionHandler.joinCluster(entry.getKey());
							break;

						case RUNNING:
							transitionNode(entry);
							break;
						default:
							//do nothing
					}
				}
			}
		}

		private void transitionNode(@NotNull final Map.Entry<String, ClusterNodeState> entry) {
			// The condition adds the node to both registries whenever its state in the map it
			// receives is MERGING or JOINING. If setNodeStateIf then returns true, only
			// leaveCluster remains to be done.
			if (nodeRegistry.setNodeStateIf(entry.getKey(),
					ClusterNodeState.RUNNING, new Condition() {
						@Override
						public boolean matches(@NotNull Map<String, ClusterNodeState> nodeRegistry) {
							final boolean matches = ClusterNodeState.isOneOf(nodeRegistry.get(entry.getKey()),
									ClusterNodeState.MERGING,
									ClusterNodeState.JOINING);
							if (matches) {
								clusterNodeSet.addNode(entry.getKey());
								ownerNodeSet.addNode(entry.getKey());
							}
							return matches;
						}
					})) {
				transitionHandler.leaveCluster(entry.getKey());
			} else {
				// Otherwise, for example for a node stored as NOT_JOINED, the node is kept out of
				// clusterNodeSet while joinCluster runs and is marked RUNNING at once. Its
				// clusterNodeSet membership waits for the join future.
				clusterNodeSet.removeNode(entry.getKey());
				ownerNodeSet.addNode(entry.getKey());
				final ListenableFuture<Void> replicationFuture = transitionHandler.joinCluster(entry.getKey());
				nodeRegistry.setNodeState(entry.getKey(), entry.getValue());
				// Both outcomes put the node back into both registries. Only success calls
				// leaveCluster, and failure just logs. directExecutor runs this on whichever
				// thread completes the join.
				Futures.addCallback(replicationFuture, new FutureCallback<Void>() {
					@Override
					public void onSuccess(@Nullable final Void result) {
						clusterNodeSet.addNode(entry.getKey());
						ownerNodeSet.addNode(entry.getKey());
						transitionHandler.leaveCluster(entry.getKey());
					}

					@Override
					public void onFailure(@NotNull final Throwable t) {
						clusterNodeSet.addNode(entry.getKey());
						ownerNodeSet.addNode(entry.getKey());
						ThrowableHelper.logError("Error at node state transition, replication failed:", t);
					}
				}, MoreExecutors.directExecutor());
			}
		}

		@Override
		public void onFailure(@NotNull final Throwable t) {
			// A failed fetch fails the synchronizeState future with the same cause.
			completion.setException(t);
		}

		@Override
		public void onSuccess(@Nullable final Object states) {
			// A non-Map result would throw ClassCastException at this cast.
			applyStates((Map) states);
		}
	}
}
