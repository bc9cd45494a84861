/*
 * Contract for dashboard metric sources: collect() gathers one round of samples, and getHistory()
 * exposes them.
 */
package dashboard.collector;

import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import dashboard.metrics.MetricsHistory;

@ThreadSafe
public interface MetricsCollector {
   MetricsHistory getHistory();

   void collect();
}
