package clock;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import dashboard.metrics.MetricsHistory;
import dashboard2.DashboardDataProvider;

import java.util.Map;

import javax.inject.Inject;

/**
 * Tells the license view the current reading its connection limits are measured against: the
 * number of clients connected to the cluster now, summed over the latest connection count of each
 * node the dashboard knows.
 */
public class Clock {

    private final @NotNull DashboardDataProvider dashboardData;

    @Inject
    public Clock(final @NotNull DashboardDataProvider dashboardData) {
        this.dashboardData = dashboardData;
    }

    /**
     * @return the number of connected clients now (0 before the dashboard has any node data).
     */
    public long now() {
        long connections = 0;
        for (final MetricsHistory node : dashboardData.getNodeInfos().values()) {
            final Map.Entry<Long, Long> last = node.getConnections().lastEntry();
            connections += last == null ? 0 : last.getValue();
        }
        return connections;
    }
}
