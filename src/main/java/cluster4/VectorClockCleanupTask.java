/*
 * Runnable that removes from the clock store each clock whose last-seen time in the cluster store
 * is more than maxAgeSeconds in the past. The entries in the last-seen map itself are left in
 * place. Any exception is caught and logged, so run never throws to its caller.
 */
package cluster4;

import clock.ClockStore;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VectorClockCleanupTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(VectorClockCleanupTask.class);

    private final ClockStore clockStore;
    private final ClusterStore vectorClocks;
    private final long maxAgeSeconds;

    public VectorClockCleanupTask(final ClockStore clockStore,
                                  final ClusterStore vectorClocks,
                                  final long maxAgeSeconds) {
        this.clockStore = clockStore;
        this.vectorClocks = vectorClocks;
        this.maxAgeSeconds = maxAgeSeconds;
    }

    @Override
    public void run() {
        try {
            for (final Map.Entry<String, Long> vectorClockEntry : vectorClocks.getLastSeenTimes().entrySet()) {
                // Example: with a last-seen value of 1,000,000 ms and maxAgeSeconds 60, the clock
                // is removed once the current time passes 1,060,000 ms. A null value fails on
                // unboxing, which ends the whole run through the catch below.
                if (vectorClockEntry.getValue() + TimeUnit.SECONDS.toMillis(maxAgeSeconds) < System.currentTimeMillis()) {
                    clockStore.removeClock(vectorClockEntry.getKey());
                }
            }
        } catch (final Exception e) {
            log.error("Exception in Vector Clock cleanup task. ", e);
        }
    }
}
