package cluster5;

import cluster2.ClusterStatesHandler;
import cluster2.NodeStateTransitionHandler;
import cluster2.StateNotificationHandler;

import cluster3.ClusterAllStatesRequest;
import cluster3.ClusterStateNotification;
import cluster3.ClusterStateRequest;

import cluster4.ClusterStore;
import cluster4.ClusterVersionCache;
import cluster4.DefaultStateSynchronizer;
import cluster4.StateSynchronizer;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Provider;

/**
 * Registers the handlers of the node state protocol a node joins with: the coordinator answers
 * the node states and state requests, every node takes over the announced states. (The program's
 * full handler map, app.executors2.ProviderRegistry, holds them as well.) A node takes the states
 * over again after a merge through the {@link StateSynchronizer}.
 */
public class ClusterStateHandlersModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(ClusterStore.class).to(ClusterVersionCache.class);
        bind(StateSynchronizer.class).to(DefaultStateSynchronizer.class);
        requestInjection(new Installer());
    }

    static class Installer {
        @Inject
        void install(final @NotNull ClusterMessageHandler messageHandler,
                     final @NotNull Provider<ClusterStatesHandler> statesHandler,
                     final @NotNull Provider<NodeStateTransitionHandler> transitionHandler,
                     final @NotNull Provider<StateNotificationHandler> notificationHandler) {
            messageHandler.register(ClusterAllStatesRequest.class, statesHandler.get());
            messageHandler.register(ClusterStateRequest.class, transitionHandler.get());
            messageHandler.register(ClusterStateNotification.class, notificationHandler.get());
        }
    }
}
