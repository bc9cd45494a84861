/*
 * Holds connection-limit figures in mutable fields and exposes them, together with the data
 * directory's limit, as gauges in the metric registry. The gauges read the fields only when
 * sampled, so each setter call shows up at the next metric read; -1 marks a limit or pending value
 * that has not been set.
 */
package app.metrics;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import static app.bytes.EmptyBytes.EMPTY_55;
import static app.bytes.EmptyBytes.EMPTY_56;
import static app.bytes.EmptyBytes.EMPTY_57;
import static app.bytes.EmptyBytes.EMPTY_58;
import static app.bytes.EmptyBytes.bytesToString;

import storage.DataDirectory;

@Singleton
public class ConnectionMetrics {

    private int limitValue = -1;
    private int usageValue = 0;
    private int pendingValue = -1;

    @Inject
    public ConnectionMetrics(final @NotNull MetricRegistry metricRegistry, final @NotNull DataDirectory dataDirectory) {
        // Each gauge supplier returns a lambda that reads the current field on every sample
        // instead of capturing the value at registration.
        metricRegistry.gauge(bytesToString(EMPTY_55), () -> () -> limitValue);
        metricRegistry.gauge(bytesToString(EMPTY_56), () -> () -> pendingValue);
        metricRegistry.gauge(bytesToString(EMPTY_58), () -> () -> usageValue);
        metricRegistry.gauge(bytesToString(EMPTY_57), () -> dataDirectory::getLimit);
    }

    public void setLimitValue(final int value) {
        limitValue = value;
    }

    public void setUsageValue(final int value) {
        usageValue = value;
    }

    public void setPendingValue(final int value) {
        pendingValue = value;
    }

    public int getLimitValue() {
        return limitValue;
    }
}
