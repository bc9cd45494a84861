package statefetch;

import callback.FutureResponseCallback;

import cluster3.ClusterAllStatesRequest;

import cluster4.DefaultStateSynchronizer;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.RequestExecution;

import java.util.Map;

/**
 * Completes with the node states the coordinator answers. While the coordinator changes (it is
 * gone or no longer responsible) the states are fetched again from the current coordinator.
 */
public class StateFetchCallback extends FutureResponseCallback<Map, ClusterAllStatesRequest> {

    private final @NotNull DefaultStateSynchronizer synchronizer;

    public StateFetchCallback(final @NotNull DefaultStateSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
    }

    @Override
    protected void process(final @NotNull RequestExecution<Map, ClusterAllStatesRequest> execution) {
        retryLater(execution);
    }

    @Override
    public void retryLater(final @NotNull RequestExecution<Map, ClusterAllStatesRequest> execution) {
        scheduleRetry(execution, () -> retry(execution));
    }

    @Override
    public void retry(final @NotNull RequestExecution<Map, ClusterAllStatesRequest> execution) {
        synchronizer.fetchStates(this);
    }
}
