package reporting;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.LoggerFactory;

/**
 * Reports the values of all metrics in the shared registry to the "metrics" log at debug level.
 */
@Singleton
public class MetricsReporter {

    private final @NotNull Slf4jReporter reporter;

    @Inject
    public MetricsReporter(final @NotNull MetricRegistry registry) {
        this.reporter = Slf4jReporter.forRegistry(registry)
                .outputTo(LoggerFactory.getLogger("metrics"))
                .withLoggingLevel(Slf4jReporter.LoggingLevel.DEBUG)
                .convertRatesTo(TimeUnit.SECONDS)
                .convertDurationsTo(TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Reports the current value of every metric once.
     */
    public void flush() {
        reporter.report();
    }
}
