/*
 * Publishes nineteen gauges for one JGroups UNICAST3 protocol instance into a Dropwizard
 * MetricRegistry: retransmission request and response counts, message and acknowledgement counts,
 * connection counts, the age-out cache size and figures from the xmit table. Each gauge is an
 * anonymous LongGauge or IntegerGauge that keeps the unicast3 reference and reads it each time
 * currentValue() is called, so the registry reports values as they are at read time rather than at
 * registration.
 */
package cluster.metrics;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.atomic.LongAdder;

import org.jgroups.protocols.UNICAST3;

public class Unicast3MetricsRegistrar {

    /**
     * Call once per registry: MetricRegistry.register throws IllegalArgumentException for a name
     * that is already present, so a repeat call fails on the first gauge.
     */
    public static void registerUnicast3Metrics(MetricRegistry metricRegistry, @NotNull final UNICAST3 unicast3) {
        // Each registration writes its name twice, once as the registry key and once in
        // metricName(); the two literals must stay identical.
        metricRegistry.register(
                "com.hivemq.cluster.internal.unicast3.xmit_reqs_received",
                new LongGauge() {

            @Override
            public @NotNull Long currentValue() {
                // The first three counters are read by attribute name through Protocol.getValue
                // rather than a getter and then cast to LongAdder, so the attribute must hold a
                // LongAdder or a ClassCastException surfaces when the gauge is read, not when it
                // is registered. longValue() sums the adder at that moment and is not an atomic
                // snapshot while other threads keep adding.
                return ((LongAdder) unicast3.getValue("xmit_reqs_received")).longValue();
            }

            @Override
            public @NotNull String metricName() {
                return "com.hivemq.cluster.internal.unicast3.xmit_reqs_received";
            }
        });
        metricRegistry.register(
                "com.hivemq.cluster.internal.unicast3.xmit_reqs_sent",
                new LongGauge() {

            @Override
            public @NotNull Long currentValue() {
                return ((LongAdder) unicast3.getValue("xmit_reqs_sent")).longValue();
            }

            @Override
            public @NotNull String metricName() {
                return "com.hivemq.cluster.internal.unicast3.xmit_reqs_sent";
            }
        });
        metricRegistry.register(
                "com.hivemq.cluster.internal.unicast3.xmit_rsps_sent",
                new LongGauge() {

                    @Override
                    public @NotNull Long currentValue() {
                        return ((LongAdder) unicast3.getValue("xmit_rsps_sent")).longValue();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.unicast3.xmit_rsps_sent";
                    }
                });
        metricRegistry.register(
                "com.hivemq.cluster.internal.unicast3.num_messages_sent",
                new LongGauge() {

                    @Override
                    public @NotNull Long currentValue() {
                        // From here on values come from typed getters, so a renamed or retyped
                        // attribute shows up at compile time instead of at read time.
                        return unicast3.getNumMessagesSent();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.unicast3.num_messages_sent";
                    }
                });
        metricRegistry.register(
                "com.hivemq.cluster.internal.unicast3.num_messages_received",
                new LongGauge() {

                    @Override
                    public @NotNull Long currentValue() {
                        return unicast3.getNumMessagesReceived();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.unicast3.num_messages_received";
                    }
                });
        // Connection counts, the age-out cache size and the xmit table figures are int-valued and
        // use IntegerGauge; the message, ack and xmit counts above are long-valued and use
        // LongGauge.
        metricRegistry.register(
                "com.hivemq.cluster.internal.unicast3.num_send_connections",
                new IntegerGauge() {

                    @Override
                    public @NotNull Integer currentValue() {
                        return unicast3.getNumSendConnections();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.unicast3.num_send_connections";
                    }
                });
        metricRegistry.register(
                "com.hivemq.cluster.internal.unicast3.num_receive_connections",
                new IntegerGauge() {

                    @Override
                    public @NotNull Integer currentValue() {
                        return unicast3.getNumReceiveConnections();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.unicast3.num_receive_connections";
                    }
                });
        metricRegistry.register(
                "com.hivemq.cluster.internal.unicast3.num_connections",
                new IntegerGauge() {

                    @Override
                    public @NotNull Integer currentValue() {
                        return unicast3.getNumConnections();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.unicast3.num_connections";
                    }
                });
        metricRegistry.register(
                "com.hivemq.cluster.internal.unicast3.num_acks_sent",
                new LongGauge() {

                    @Override
                    public @NotNull Long currentValue() {
                        return unicast3.getNumAcksSent();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.unicast3.num_acks_sent";
                    }
                });
        metricRegistry.register(
                "com.hivemq.cluster.internal.unicast3.num_acks_received",
                new LongGauge() {

                    @Override
                    public @NotNull Long currentValue() {
                        return unicast3.getNumAcksReceived();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.unicast3.num_acks_received";
                    }
                });
        metricRegistry.register(
                "com.hivemq.cluster.internal.unicast3.num_xmits",
                new LongGauge() {

                    @Override
                    public @NotNull Long currentValue() {
                        return unicast3.getNumXmits();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.unicast3.num_xmits";
                    }
                });
        metricRegistry.register(
                "com.hivemq.cluster.internal.unicast3.age_out_cache_size",
                new IntegerGauge() {

                    @Override
                    public @NotNull Integer currentValue() {
                        return unicast3.getAgeOutCacheSize();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.unicast3.age_out_cache_size";
                    }
                });
        metricRegistry.register(
                "com.hivemq.cluster.internal.unicast3.num_unacked_messages",
                new IntegerGauge() {

                    @Override
                    public @NotNull Integer currentValue() {
                        return unicast3.getNumUnackedMessages();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.unicast3.num_unacked_messages";
                    }
                });
        // The xmit_table_* gauges map UNICAST3's xmit table getters one for one, each under its
        // own name below the unicast3 prefix.
        metricRegistry.register(
                "com.hivemq.cluster.internal.unicast3.xmit_table_undelivered_messages",
                new IntegerGauge() {

                    @Override
                    public @NotNull Integer currentValue() {
                        return unicast3.getXmitTableUndeliveredMessages();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.unicast3.xmit_table_undelivered_messages";
                    }
                });
        metricRegistry.register(
                "com.hivemq.cluster.internal.unicast3.xmit_table_missing_messages",
                new IntegerGauge() {

                    @Override
                    public @NotNull Integer currentValue() {
                        return unicast3.getXmitTableMissingMessages();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.unicast3.xmit_table_missing_messages";
                    }
                });
        metricRegistry.register(
                "com.hivemq.cluster.internal.unicast3.xmit_table_num_compactions",
                new IntegerGauge() {

                    @Override
                    public @NotNull Integer currentValue() {
                        return unicast3.getXmitTableNumCompactions();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.unicast3.xmit_table_num_compactions";
                    }
                });
        metricRegistry.register(
                "com.hivemq.cluster.internal.unicast3.xmit_table_num_moves",
                new IntegerGauge() {

                    @Override
                    public @NotNull Integer currentValue() {
                        return unicast3.getXmitTableNumMoves();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.unicast3.xmit_table_num_moves";
                    }
                });
        metricRegistry.register(
                "com.hivemq.cluster.internal.unicast3.xmit_table_num_resizes",
                new IntegerGauge() {

                    @Override
                    public @NotNull Integer currentValue() {
                        return unicast3.getXmitTableNumResizes();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.unicast3.xmit_table_num_resizes";
                    }
                });
        // Last registration; if any earlier register call throws, for example on a duplicate name,
        // the gauges before it stay registered and this one and the others after it are never
        // added.
        metricRegistry.register(
                "com.hivemq.cluster.internal.unicast3.xmit_table_num_purges",
                new IntegerGauge() {

                    @Override
                    public @NotNull Integer currentValue() {
                        return unicast3.getXmitTableNumPurges();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.unicast3.xmit_table_num_purges";
                    }
                });
    }
}
