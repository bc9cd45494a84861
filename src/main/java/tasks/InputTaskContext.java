package tasks;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A task that only hands an input to the extensions and expects nothing back.
 */
public class InputTaskContext {

    private final @NotNull String name;

    public InputTaskContext(final @NotNull String name) {
        this.name = name;
    }

    /**
     * @return the name of the task, for logs
     */
    public @NotNull String getName() {
        return name;
    }
}
