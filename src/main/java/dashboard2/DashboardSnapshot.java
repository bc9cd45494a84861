/*
 * Exposes the local node's own metrics history and alarm entries.
 */
package dashboard2;

import dashboard.metrics.DashboardEvent;
import dashboard.metrics.MetricsHistory;

import java.util.List;

public interface DashboardSnapshot {


    MetricsHistory getNodeInfo();

    List<DashboardEvent> getAlarms2();
}
