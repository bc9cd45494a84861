/*
 * Holds ten Dropwizard counters for client queue replication, each fetched from the injected
 * registry once at construction and handed out through getters, so every caller increments the
 * same shared instances. Eight names are literal strings that pair an operation (add, read-new,
 * remove, clear) with an outcome (older-or-equal or conflict). The other two take their names from
 * MetricNames constants.
 */
package app.cluster3;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.metrics2.MetricNames;

import javax.inject.Inject;

public class ClientQueueReplicationCounters {
    @NotNull
    private final Counter addOlderOrEqual;
    @NotNull
    private final Counter addConflict;
    @NotNull
    private final Counter readNewOlderOrEqual;
    @NotNull
    private final Counter readNewConflict;
    @NotNull
    private final Counter removeOlderOrEqual;
    @NotNull
    private final Counter removeConflict;
    @NotNull
    private final Counter clearOlderOrEqual;
    @NotNull
    private final Counter clearConflict;
    @NotNull
    private final Counter extraCounterOne;
    @NotNull
    private final Counter extraCounterTwo;

    @Inject
    public ClientQueueReplicationCounters(@NotNull MetricRegistry registry) {
        this.addOlderOrEqual = registry.counter("com.hivemq.internal.client-queue-replication.add.older-or-equal");
        this.addConflict = registry.counter("com.hivemq.internal.client-queue-replication.add.conflict");
        this.readNewOlderOrEqual = registry.counter("com.hivemq.internal.client-queue-replication.read-new.older-or-equal");
        this.readNewConflict = registry.counter("com.hivemq.internal.client-queue-replication.read-new.conflict");
        this.removeOlderOrEqual = registry.counter("com.hivemq.internal.client-queue-replication.remove.older-or-equal");
        this.removeConflict = registry.counter("com.hivemq.internal.client-queue-replication.remove.conflict");
        this.clearOlderOrEqual = registry.counter("com.hivemq.internal.client-queue-replication.clear.older-or-equal");
        this.clearConflict = registry.counter("com.hivemq.internal.client-queue-replication.clear.conflict");
        // These two names come from MetricNames rather than literals, so renaming them happens
        // there and not in this constructor.
        this.extraCounterOne = registry.counter(MetricNames.CLIENT_QUEUE_REPLICATION_EXTRA_ONE.metricName());
        this.extraCounterTwo = registry.counter(MetricNames.CLIENT_QUEUE_REPLICATION_EXTRA_TWO.metricName());
    }

    /**
     * Each getter returns the stored instance itself, so an inc() on it is seen by every holder of
     * this object and by anything reading the registry.
     */
    @NotNull
    public Counter getAddConflict() {
        return this.addConflict;
    }

    @NotNull
    public Counter getReadNewOlderOrEqual() {
        return this.readNewOlderOrEqual;
    }

    @NotNull
    public Counter getAddOlderOrEqual() {
        return this.addOlderOrEqual;
    }

    @NotNull
    public Counter getReadNewConflict() {
        return this.readNewConflict;
    }

    @NotNull
    public Counter getRemoveOlderOrEqual() {
        return this.removeOlderOrEqual;
    }

    @NotNull
    public Counter getRemoveConflict() {
        return this.removeConflict;
    }

    @NotNull
    public Counter getClearOlderOrEqual() {
        return this.clearOlderOrEqual;
    }

    @NotNull
    public Counter getClearConflict() {
        return this.clearConflict;
    }

    @NotNull
    public Counter getExtraCounterOne() {
        return this.extraCounterOne;
    }

    @NotNull
    public Counter getExtraCounterTwo() {
        return this.extraCounterTwo;
    }


}
