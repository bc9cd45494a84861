/*
 * Read view of the dashboard: per-node metrics, merged alarms, the current license, and the number
 * of nodes with license details.
 */
package dashboard2;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import dashboard.metrics.DashboardEvent;
import dashboard.metrics.MetricsHistory;
import model.License;

public interface DashboardDataProvider {


    ImmutableMap<String, MetricsHistory> getNodeInfos();

    ImmutableList<DashboardEvent> getAlarms();

    @NotNull
    License getConfig();

    int getNodeCount();

}
