/*
 * Fallback for a dashboard metric request: handle completes the future with null instead of a
 * MetricsHistory and does not read the execution.
 */
package fallback;

import dashboard.metrics.MetricsHistory;

import dashboard.DashboardMetricGetRequest;

import request.RequestExecution;

import callback.FutureResponseCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class NullCallback extends FutureResponseCallback<MetricsHistory, DashboardMetricGetRequest> {

    @Override
    public void handle(@NotNull RequestExecution<MetricsHistory, DashboardMetricGetRequest> execution) {
        future.set(null);
    }
}
