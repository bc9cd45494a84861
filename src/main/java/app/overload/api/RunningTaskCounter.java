package app.overload.api;

/**
 * Counts the tasks that are running or waiting in the broker's executors; the overload protection
 * derives its level from it.
 */
public interface RunningTaskCounter {

    long getRunningTasks();
}
