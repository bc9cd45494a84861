package app.overload.api;

import com.google.inject.Singleton;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the tasks that are running or waiting; the overload protection reads it.
 */
@Singleton
public class RunningTaskCounter {

    private final AtomicLong runningTasks = new AtomicLong();

    public void increment() {
        runningTasks.incrementAndGet();
    }

    public void decrement() {
        runningTasks.decrementAndGet();
    }

    public long getRunningTasks() {
        return runningTasks.get();
    }
}
