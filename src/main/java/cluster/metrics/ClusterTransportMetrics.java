/*
 * Registers a fixed set of transport metrics in a metric registry. Each metric reads its value
 * from the given transport each time it is polled, so nothing is cached here. An open-connections
 * metric is added only when the transport is a TCP instance. Each anonymous metric returns, from
 * getName, the same string it is registered under.
 */
package cluster.metrics;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.jgroups.protocols.TCP;
import org.jgroups.protocols.TP;

/**
 * A class that installs a list of metrics that are inspected from the {@link TP} transport.
 * The class also support inspection of {@link TCP} related values, if applicable.
 *
 */
public class ClusterTransportMetrics {

    /**
     * MetricRegistry.register throws IllegalArgumentException for a name that already exists, so
     * calling this twice on one registry fails at the first duplicate and leaves the metrics
     * before it registered.
     */
    public static void registerMetrics(final @NotNull MetricRegistry metricRegistry, final @NotNull TP transport) {

        // The cast inside getValue depends on this check; for a transport that is not TCP, the
        // metric is never registered.
        if (transport instanceof TCP) {
            metricRegistry.register("com.hivemq.cluster.internal.tcp.open_connections", new IntegerMetric() {
                @Override
                public @NotNull Integer getValue() {
                    // Reads the live connection count at poll time, so it follows connections
                    // opening and closing.
                    return ((TCP) transport).getOpenConnections();
                }

                @Override
                public @NotNull String getName() {
                    return "com.hivemq.cluster.internal.tcp.open_connections";
                }
            });
        }

        // The remaining metrics are registered for every transport type, in this order.
        metricRegistry.register("com.hivemq.cluster.internal.transport.timer_threads", new IntegerMetric() {
            @Override
            public @NotNull Integer getValue() {
                return transport.getTimerThreads();
            }

            @Override
            public @NotNull String getName() {
                return "com.hivemq.cluster.internal.transport.timer_threads";
            }
        });

        // Reports the transport's bundler buffer size as an Integer.
        metricRegistry.register("com.hivemq.cluster.internal.transport.bundler_buffer_size", new IntegerMetric() {
            @Override
            public @NotNull Integer getValue() {
                return transport.getBundlerBufferSize();
            }

            @Override
            public @NotNull String getName() {
                return "com.hivemq.cluster.internal.transport.bundler_buffer_size";
            }
        });

        // Reports a Double, unlike the Integer and Long metrics around it.
        metricRegistry.register("com.hivemq.cluster.internal.transport.average_batch_size", new DoubleMetric() {
            @Override
            public @NotNull Double getValue() {
                // The average comes from the transport's own batch-size statistics at the moment
                // of the poll.
                return transport.avgBatchSize().average();
            }

            @Override
            public @NotNull String getName() {
                return "com.hivemq.cluster.internal.transport.average_batch_size";
            }
        });

        // Counts messages the transport received from a different cluster.
        metricRegistry.register("com.hivemq.cluster.internal.transport.different_cluster_messages", new IntegerMetric() {
            @Override
            public @NotNull Integer getValue() {
                return transport.getDifferentClusterMessages();
            }

            @Override
            public @NotNull String getName() {
                return "com.hivemq.cluster.internal.transport.different_cluster_messages";
            }
        });

        // Counts messages the transport received with a different version.
        metricRegistry.register("com.hivemq.cluster.internal.transport.different_version_messages", new IntegerMetric() {
            @Override
            public @NotNull Integer getValue() {
                return transport.getDifferentVersionMessages();
            }

            @Override
            public @NotNull String getName() {
                return "com.hivemq.cluster.internal.transport.different_version_messages";
            }
        });

        // Paired with the active-count metric below: this one gives the size of the regular thread
        // pool.
        metricRegistry.register("com.hivemq.cluster.internal.transport.regular_pool_size", new IntegerMetric() {
            @Override
            public @NotNull Integer getValue() {
                return transport.getThreadPoolSize();
            }

            @Override
            public @NotNull String getName() {
                return "com.hivemq.cluster.internal.transport.regular_pool_size";
            }
        });

        // Reads the number of active threads in the regular pool, to compare with the pool size
        // above.
        metricRegistry.register("com.hivemq.cluster.internal.transport.regular_pool_size_active", new IntegerMetric() {
            @Override
            public @NotNull Integer getValue() {
                return transport.getThreadPoolSizeActive();
            }

            @Override
            public @NotNull String getName() {
                return "com.hivemq.cluster.internal.transport.regular_pool_size_active";
            }
        });

        // Reports the internal thread pool size, separate from the regular pool.
        metricRegistry.register("com.hivemq.cluster.internal.transport.internal_pool_size", new IntegerMetric() {
            @Override
            public @NotNull Integer getValue() {
                return transport.getInternalThreadPoolSize();
            }

            @Override
            public @NotNull String getName() {
                return "com.hivemq.cluster.internal.transport.internal_pool_size";
            }
        });

        // Reports the number of tasks currently held by the transport's timer.
        metricRegistry.register("com.hivemq.cluster.internal.transport.timer_tasks", new IntegerMetric() {
            @Override
            public @NotNull Integer getValue() {
                return transport.getNumTimerTasks();
            }

            @Override
            public @NotNull String getName() {
                return "com.hivemq.cluster.internal.transport.timer_tasks";
            }
        });

        // From here the counters are Long metrics. This one reads directly from the transport,
        // while the ones below read from getMessageStats().
        metricRegistry.register("com.hivemq.cluster.internal.transport.num_msgs_sent", new LongMetric() {
            @Override
            public @NotNull Long getValue() {
                return transport.getNumMessagesSent();
            }

            @Override
            public @NotNull String getName() {
                return "com.hivemq.cluster.internal.transport.num_msgs_sent";
            }
        });

        // Each call fetches getMessageStats() again, so each poll reads the current statistics
        // object.
        metricRegistry.register("com.hivemq.cluster.internal.transport.num_msgs_received", new LongMetric() {
            @Override
            public @NotNull Long getValue() {
                return transport.getMessageStats().getNumMsgsReceived();
            }

            @Override
            public @NotNull String getName() {
                return "com.hivemq.cluster.internal.transport.num_msgs_received";
            }
        });

        // Counts messages sent on their own, apart from the batches counted below.
        metricRegistry.register("com.hivemq.cluster.internal.transport.num_single_msgs_sent", new LongMetric() {
            @Override
            public @NotNull Long getValue() {
                return transport.getMessageStats().getNumSingleMsgsSent();
            }

            @Override
            public @NotNull String getName() {
                return "com.hivemq.cluster.internal.transport.num_single_msgs_sent";
            }
        });

        // Counts batches received; single received messages are counted under num_msgs_received.
        metricRegistry.register("com.hivemq.cluster.internal.transport.num_batches_received", new LongMetric() {
            @Override
            public @NotNull Long getValue() {
                return transport.getMessageStats().getNumBatchesReceived();
            }

            @Override
            public @NotNull String getName() {
                return "com.hivemq.cluster.internal.transport.num_batches_received";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.transport.num_batches_sent", new LongMetric() {
            @Override
            public @NotNull Long getValue() {
                return transport.getMessageStats().getNumBatchesSent();
            }

            @Override
            public @NotNull String getName() {
                return "com.hivemq.cluster.internal.transport.num_batches_sent";
            }
        });

        // Byte counters for sent and received traffic follow, both as Long.
        metricRegistry.register("com.hivemq.cluster.internal.transport.num_bytes_sent", new LongMetric() {
            @Override
            public @NotNull Long getValue() {
                return transport.getMessageStats().getNumBytesSent();
            }

            @Override
            public @NotNull String getName() {
                return "com.hivemq.cluster.internal.transport.num_bytes_sent";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.transport.num_bytes_received", new LongMetric() {
            @Override
            public @NotNull Long getValue() {
                return transport.getMessageStats().getNumBytesReceived();
            }

            @Override
            public @NotNull String getName() {
                return "com.hivemq.cluster.internal.transport.num_bytes_received";
            }
        });

        // Counts out-of-band messages received.
        metricRegistry.register("com.hivemq.cluster.internal.transport.num_oob_msgs_received", new LongMetric() {
            @Override
            public @NotNull Long getValue() {
                return transport.getMessageStats().getNumOOBMsgsReceived();
            }

            @Override
            public @NotNull String getName() {
                return "com.hivemq.cluster.internal.transport.num_oob_msgs_received";
            }
        });

        // Counts internal messages received.
        metricRegistry.register("com.hivemq.cluster.internal.transport.num_internal_msgs_received", new LongMetric() {
            @Override
            public @NotNull Long getValue() {
                return transport.getMessageStats().getNumInternalMsgsReceived();
            }

            @Override
            public @NotNull String getName() {
                return "com.hivemq.cluster.internal.transport.num_internal_msgs_received";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.transport.num_rejected_msgs", new LongMetric() {
            @Override
            public @NotNull Long getValue() {
                // The cast makes the count a long, so it boxes to the Long this metric returns.
                return (long) transport.getMessageStats().getNumRejectedMsgs();
            }

            @Override
            public @NotNull String getName() {
                return "com.hivemq.cluster.internal.transport.num_rejected_msgs";
            }
        });
    }
}
