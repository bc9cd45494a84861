package app.tracing;

/**
 * A task that can be executed.
 */
public interface Task {

    /**
     * Executes the task.
     */
    void execute();

}
