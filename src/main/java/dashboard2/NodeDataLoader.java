package dashboard2;

import com.google.common.util.concurrent.ListenableFuture;
import dashboard.metrics.MetricsHistory;

import java.util.List;

/**
 * Loads the statistics information and the alarms of a single HiveMQ node in the cluster.
 */
public interface NodeDataLoader extends Runnable {

    ListenableFuture<MetricsHistory> loadNodeInfo(final String node);

    /**
     * Returns a raw List; the loader casts each element to DashboardEvent.
     */
    ListenableFuture<List> loadAlarms(final String node);


}
