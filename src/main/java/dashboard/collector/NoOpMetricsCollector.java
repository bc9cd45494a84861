/*
 * MetricsCollectorProvider selects this collector when metrics are off: collect() does nothing and
 * getHistory() returns null, so callers of getHistory() must handle null.
 */
package dashboard.collector;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import dashboard.metrics.MetricsHistory;

@LazySingleton
@ThreadSafe
public class NoOpMetricsCollector implements MetricsCollector {
   @Override
   public MetricsHistory getHistory() {
      return null;
   }

   @Override
   public void collect() {
   }
}
