package core;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import matcher.ExecutorProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.inject.Inject;

/**
 * Bound as an eager singleton, so that the single-writer executors exist as soon as the injector
 * is built rather than on the first persistence task.
 */
public class ExecutorStartup {

    private static final Logger log = LoggerFactory.getLogger(ExecutorStartup.class);

    @Inject
    public ExecutorStartup(final @NotNull ExecutorProvider executorProvider) {
        log.debug("Started the single-writer executors for {} buckets", executorProvider.getBucketCount());
    }
}
