/*
 * Keeps the states of in-progress backup copies in a concurrent map keyed by recording id, so any
 * thread can look up, remove or cancel a task by id.
 */
package app.backup2;

import app.trace.io.ActiveRegistry;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;
import java.util.concurrent.ConcurrentHashMap;

@LazySingleton
@ThreadSafe
public class BackupTaskRegistry implements ActiveRegistry<BackupTaskState> {

    @NotNull
    private final ConcurrentHashMap<String, BackupTaskState> tasks;

    public BackupTaskRegistry() {
        tasks = new ConcurrentHashMap<>();
    }

    public void add(@NotNull final BackupTaskState task) {
        // A second task with the same recording id replaces the first.
        tasks.put(task.getRecordingId(), task);
    }

    @Override
    public void remove(@NotNull final String taskId) {
        tasks.remove(taskId);
    }

    @Override
    public void cancel(@NotNull final String taskId) {
        // Unknown ids are silently ignored; cancelling only sets the task's flag.
        final BackupTaskState task = tasks.get(taskId);
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public BackupTaskState get(@NotNull final String taskId) {
        // Returns null for an unknown id.
        return tasks.get(taskId);
    }

}
