package app.overload.api;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import matcher.ExecutorProvider;

import javax.inject.Inject;

/**
 * Counts the tasks that run or wait on the single-writer executors, where the persistence work of
 * all clients queues up.
 */
public class RunningTaskCounterImpl implements RunningTaskCounter {

    private final @NotNull ExecutorProvider executorProvider;

    @Inject
    public RunningTaskCounterImpl(final @NotNull ExecutorProvider executorProvider) {
        this.executorProvider = executorProvider;
    }

    @Override
    public long getRunningTasks() {
        return executorProvider.getPendingTaskCount();
    }
}
