package dashboard2;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

/**
 * The DashboardCollector is responsible of collecting and providing the statistics information of the HiveMQ nodes in
 * the cluster.
 */
public interface DashboardCollector extends Runnable {

    /**
     * Completes when every fetch of the round completes; fails if any fails.
     */
    ListenableFuture<List<Void>> collectAll();
}
