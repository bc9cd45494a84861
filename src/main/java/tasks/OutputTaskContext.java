package tasks;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Receives the output after each extension's part of a task has run.
 *
 * @param <T> the type of the output
 */
public abstract class OutputTaskContext<T> {

    private final @NotNull String name;

    protected OutputTaskContext(final @NotNull String name) {
        this.name = name;
    }

    /**
     * @return the name of the task, for logs
     */
    public @NotNull String getName() {
        return name;
    }

    public abstract void collect(@NotNull T output);
}
