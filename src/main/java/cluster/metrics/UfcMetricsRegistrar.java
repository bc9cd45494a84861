/*
 * Publishes six read-only gauges for one JGroups UFC (unicast flow control) protocol instance into
 * a Dropwizard MetricRegistry: average time blocked, number of blockings, and counts of credit
 * requests and responses sent and received. Each gauge is an anonymous DoubleGauge or IntegerGauge
 * that keeps the ufc reference and calls its getter whenever currentValue() is asked, so values
 * are read live rather than captured at registration.
 */
package cluster.metrics;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.jgroups.protocols.UFC;

public class UfcMetricsRegistrar {

    /**
     * Call once per registry and UFC instance: MetricRegistry.register throws
     * IllegalArgumentException for a name already present, so a repeat call fails at the first
     * gauge and registers nothing after it.
     */
    public static void registerUfcMetrics(MetricRegistry metricRegistry, @NotNull final UFC ufc) {
        // The name given to register and the string metricName() returns are the same literal kept
        // in step by hand; renaming one means renaming the other.
        metricRegistry.register(
                "com.hivemq.cluster.internal.ufc.average_time_blocked",
                new DoubleGauge() {
            @Override
            public @NotNull Double currentValue() {
                // Read through the captured ufc on every query; the double is boxed to meet the
                // non-null Double return type.
                return ufc.getAverageTimeBlocked();
            }

            @Override
            public @NotNull String metricName() {
                return "com.hivemq.cluster.internal.ufc.average_time_blocked";
            }
        });
        // The remaining five values are integer counts and so use IntegerGauge instead of
        // DoubleGauge.
        metricRegistry.register(
                "com.hivemq.cluster.internal.ufc.number_of_blockings",
                new IntegerGauge() {
            @Override
            public @NotNull Integer currentValue() {
                return ufc.getNumberOfBlockings();
            }

            @Override
            public @NotNull String metricName() {
                return "com.hivemq.cluster.internal.ufc.number_of_blockings";
            }
        });
        metricRegistry.register(
                "com.hivemq.cluster.internal.ufc.number_of_credit_requests_received",
                new IntegerGauge() {
            @Override
            public @NotNull Integer currentValue() {
                return ufc.getNumberOfCreditRequestsReceived();
            }

            @Override
            public @NotNull String metricName() {
                return "com.hivemq.cluster.internal.ufc.number_of_credit_requests_received";
            }
        });
        metricRegistry.register(
                "com.hivemq.cluster.internal.ufc.number_of_credit_requests_sent",
                new IntegerGauge() {
            @Override
            public @NotNull Integer currentValue() {
                return ufc.getNumberOfCreditRequestsSent();
            }

            @Override
            public @NotNull String metricName() {
                return "com.hivemq.cluster.internal.ufc.number_of_credit_requests_sent";
            }
        });
        metricRegistry.register(
                "com.hivemq.cluster.internal.ufc.number_of_credit_responses_received",
                new IntegerGauge() {
            @Override
            public @NotNull Integer currentValue() {
                return ufc.getNumberOfCreditResponsesReceived();
            }

            @Override
            public @NotNull String metricName() {
                return "com.hivemq.cluster.internal.ufc.number_of_credit_responses_received";
            }
        });
        metricRegistry.register(
                "com.hivemq.cluster.internal.ufc.number_of_credit_responses_sent",
                new IntegerGauge() {
            @Override
            public @NotNull Integer currentValue() {
                return ufc.getNumberOfCreditResponsesSent();
            }

            @Override
            public @NotNull String metricName() {
                return "com.hivemq.cluster.internal.ufc.number_of_credit_responses_sent";
            }
        });
    }
}
