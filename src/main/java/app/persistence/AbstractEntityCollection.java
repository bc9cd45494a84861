package app.persistence;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import config2.ConfigReader;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

/**
 * Base of the control center's cluster-wide collections (dashboard data, dropped message metrics):
 * once injected, the subclass's collect task runs on the scheduler at the dashboard's plot
 * interval, so the collection follows the cluster.
 */
public abstract class AbstractEntityCollection {

    private final @NotNull ListeningScheduledExecutorService executor;
    private final long intervalMillis;

    protected AbstractEntityCollection(final @NotNull ListeningScheduledExecutorService executor,
                                       final @NotNull ConfigReader configReader) {
        this.executor = executor;
        this.intervalMillis = configReader.getLong("control-center.dashboard.tab.plot_interval");
    }

    /**
     * @return the task that collects one round from the cluster nodes.
     */
    public abstract @NotNull Runnable getCollectRunnable();

    @PostConstruct
    protected void startCollecting() {
        executor.scheduleWithFixedDelay(getCollectRunnable(), 0, intervalMillis, TimeUnit.MILLISECONDS);
    }
}
