package persistence;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import org.apache.commons.io.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;
import java.io.File;

/**
 * The metrics of the persistences: each persistence registers the size its folder takes on disk.
 */
@Singleton
public class MetricsRegistry {

    private static final @NotNull String PREFIX = "persistence.";

    private final @NotNull MetricRegistry metricRegistry;

    @Inject
    public MetricsRegistry(final @NotNull MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    /** Registers (once) a gauge of the bytes the folder of the named persistence holds. */
    public void registerFolderSize(final @NotNull String name, final @NotNull File folder) {
        final String metricName = PREFIX + name + ".disk-usage";
        if (!metricRegistry.getGauges().containsKey(metricName)) {
            metricRegistry.register(metricName, (Gauge<Long>) () -> folder.exists() ? FileUtils.sizeOfDirectory(folder) : 0L);
        }
    }
}
