/*
 * A runnable task that also exposes its refresh step, returning a future of a list.
 */
package metrics.dropped;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public interface MetricsRefreshTask extends Runnable {
    ListenableFuture<List<Void>> refreshMetrics();
}
