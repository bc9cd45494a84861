/*
 * Samples the running-task count on a fixed-delay schedule and maps it to an OverloadLevel through
 * a ladder of evenly spaced thresholds between a configured minimum and maximum. The level jumps
 * straight to the highest level whose threshold the count meets. It never steps down while the
 * count stays at or above the minimum, and falls to NONE once the count drops below it. Each
 * change is logged and pushed to every registered listener on the scheduler thread, and gauges
 * expose the current level and the last sample.
 */
package app.overload;

import config2.ConfigReader;

import ch.qos.logback.classic.Level;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.metrics2.MetricNames;

import app.overload.api.OverloadLevel;
import app.overload.api.OverloadListener;
import app.overload.api.RunningTaskCounter;

import app.wiring.SchedulerBinding;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically evaluates the number of running tasks to determine the broker
 * overload protection level.
 */

@LazySingleton
public class GlobalOverloadProtection implements OverloadProtection {

    private static final Logger log = LoggerFactory.getLogger(GlobalOverloadProtection.class);
    private static final String OVERLOAD_MESSAGE =
            "'{}' local overload protection activated because of '{}' total running tasks";

    /**
     * Current level, read by getLevel and the gauge from other threads and written only by
     * updateLevel.
     */
    private final AtomicReference<OverloadLevel> level = new AtomicReference<>(OverloadLevel.NONE);
    /**
     * Task count at or above which the level becomes CRITICAL.
     */
    private final long maximumTasks;
    private final long highestThreshold;
    private final long higherThreshold;
    private final long highThreshold;
    private final long mediumHighThreshold;
    private final long mediumThreshold;
    private final long mediumLowThreshold;
    private final long lowThreshold;
    private final long lowerThreshold;
    /**
     * Configured minimum: reaching it sets LOWEST, and falling below it resets the level to NONE.
     */
    private final long lowestThreshold;

    /**
     * Copy-on-write, so listeners can be added while notifyListeners iterates.
     */
    @NotNull
    private final CopyOnWriteArrayList<OverloadListener> listeners;
    @NotNull
    private final RunningTaskCounter taskCounter;
    @NotNull
    private final MetricRegistry metricRegistry;

    /**
     * Last sampled task count, kept for the gauge.
     */
    @NotNull
    private final AtomicLong runningTasks = new AtomicLong();


    /**
     * Scheduling starts in this constructor, with zero initial delay and a period in milliseconds
     * taken from supervision.scheduler.delay; all thresholds are assigned before that call.
     */
    @Inject
    public GlobalOverloadProtection(@NotNull final RunningTaskCounter taskCounter,
                                    @SchedulerBinding @NotNull final ListeningScheduledExecutorService service,
                                    @NotNull final ConfigReader configReader,
                                    @NotNull final MetricRegistry metricRegistry) {
        this.taskCounter= taskCounter;
        this.metricRegistry = metricRegistry;

        this.listeners = new CopyOnWriteArrayList<>();

        maximumTasks = configReader.getLong("supervision.global.tasks.maximum");
        lowestThreshold = configReader.getLong("supervision.global.tasks.minimum");

        // Gap between thresholds. With eleven levels, a maximum of 10000 and a minimum of 1000,
        // step = 9000/9 = 1000, giving HIGHEST 9000 and HIGHER 8000 down to LOWER 2000 and LOWEST
        // 1000. Integer division drops any remainder, so the gap between LOWER and LOWEST can
        // exceed one step.
        final long step = (maximumTasks - lowestThreshold) / (OverloadLevel.values().length - 2);

        highestThreshold = maximumTasks - step;
        higherThreshold = highestThreshold - step;
        highThreshold = higherThreshold - step;
        mediumHighThreshold = highThreshold - step;
        mediumThreshold = mediumHighThreshold - step;
        mediumLowThreshold = mediumThreshold - step;
        lowThreshold = mediumLowThreshold - step;
        lowerThreshold = lowThreshold - step;

        final long delay = configReader.getLong("supervision.scheduler.delay");
        service.scheduleWithFixedDelay(this::updateLevel, 0, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Registers two gauges that read the live level value and the last task sample on each metric
     * poll.
     */
    @PostConstruct
    public void registerGauges() {
        metricRegistry.register(MetricNames.OVERLOAD_LEVEL_METRIC.getName(), (Gauge<Integer>) () -> level.get()
            .getValue());
        metricRegistry.register(MetricNames.RUNNING_TASKS_METRIC.getName(), (Gauge<Long>) () -> runningTasks.get());
    }

    @Override
    public void addListener(@NotNull final OverloadListener listener) {
        // A null listener fails with NullPointerException. A new listener hears only of later
        // changes, not of the current level.
        Preconditions.checkNotNull(listener, "A callback must never be null");
        listeners.add(listener);
    }

    @NotNull
    @Override
    public OverloadLevel getLevel() {
        return level.get();
    }

    @Override
    public void updateLevel() {
        // Any exception is logged and swallowed. This keeps the fixed-delay schedule going, since
        // a scheduled task that throws is not run again.
        try {
            final long tasks = taskCounter.getRunningTasks();
            runningTasks.set(tasks);

            // the level only rises until the task count falls below the minimum
            if (level.get().getValue() < OverloadLevel.CRITICAL.getValue() && tasks >= maximumTasks) {
                // Branches run from the top level down and the first match wins, so a jump is
                // direct. At level LOW with 8500 tasks under the example thresholds, HIGHER is set
                // in one update without passing through the levels between.
                level.set(OverloadLevel.CRITICAL);
                logActivation(tasks, Level.INFO);
            } else if (level.get().getValue() < OverloadLevel.HIGHEST.getValue() && tasks >= highestThreshold) {
                level.set(OverloadLevel.HIGHEST);
                logActivation(tasks, Level.INFO);
            } else if (level.get().getValue() < OverloadLevel.HIGHER.getValue() && tasks >= higherThreshold) {
                level.set(OverloadLevel.HIGHER);
                logActivation(tasks, Level.INFO);
            } else if (level.get().getValue() < OverloadLevel.HIGH.getValue() && tasks >= highThreshold) {
                level.set(OverloadLevel.HIGH);
                logActivation(tasks, Level.INFO);
            } else if (level.get().getValue() < OverloadLevel.MEDIUM_HIGH.getValue() && tasks >= mediumHighThreshold) {
                level.set(OverloadLevel.MEDIUM_HIGH);
                logActivation(tasks, Level.DEBUG);
            } else if (level.get().getValue() < OverloadLevel.MEDIUM.getValue() && tasks >= mediumThreshold) {
                level.set(OverloadLevel.MEDIUM);
                logActivation(tasks, Level.DEBUG);
            } else if (level.get().getValue() < OverloadLevel.MEDIUM_LOW.getValue() && tasks >= mediumLowThreshold) {
                level.set(OverloadLevel.MEDIUM_LOW);
                logActivation(tasks, Level.DEBUG);
            } else if (level.get().getValue() < OverloadLevel.LOW.getValue() && tasks >= lowThreshold) {
                level.set(OverloadLevel.LOW);
                logActivation(tasks, Level.DEBUG);
            } else if (level.get().getValue() < OverloadLevel.LOWER.getValue() && tasks >= lowerThreshold) {
                level.set(OverloadLevel.LOWER);
                logActivation(tasks, Level.DEBUG);
            } else if (level.get().getValue() < OverloadLevel.LOWEST.getValue() && tasks >= lowestThreshold) {
                level.set(OverloadLevel.LOWEST);
                logActivation(tasks, Level.DEBUG);

            } else if (level.get().getValue() > 0 && tasks < lowestThreshold) {
                // Deactivation is logged at info when the level being left is above MEDIUM_HIGH
                // and at debug otherwise.
                if (level.get().getValue() >= OverloadLevel.HIGHEST.getValue() ) {
                    log.info("Local overload protection deactivated");
                } else if (level.get().getValue() > OverloadLevel.MEDIUM_HIGH.getValue()) {
                    log.info("Local overload protection deactivated");
                } else {
                    // use debug level for MEDIUM_HIGH and below
                    log.debug("Local overload protection deactivated");
                }
                level.set(OverloadLevel.NONE);
            } else {
                // The level did not change, so listeners are not notified.
                return;
            }
            // Reached only after a level change, so listeners see each change once.
            notifyListeners();

        } catch (final Exception e) {
            log.error("Exception during overload protection level update", e);
        }
    }

    /**
     * Logs the name of the level just set together with the sample, at the log level chosen by the
     * branch that changed it.
     */
    private void logActivation(final long tasks, final Level logLevel) {
        if (logLevel.equals(Level.WARN)) {
            log.warn(OVERLOAD_MESSAGE, level.get().name(), tasks);
        } else if (logLevel.equals(Level.INFO)) {
            log.info(OVERLOAD_MESSAGE, level.get().name(), tasks);
        } else {
            log.debug(OVERLOAD_MESSAGE, level.get().name(), tasks);
        }

    }

    private void notifyListeners() {

        for (final OverloadListener callback : listeners) {
            // Each listener reads the level afresh and gets the value current at its call.
            callback.onProtectionLevelChange(level.get());
        }
    }


}
