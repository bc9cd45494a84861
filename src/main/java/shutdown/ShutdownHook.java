package shutdown;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A task that the {@link ShutdownHookRegistry} runs once when the program stops, in the order of
 * its {@link ShutdownPriority}.
 */
public interface ShutdownHook extends Runnable {

    @NotNull String name();

    default @NotNull ShutdownPriority priority() {
        return ShutdownPriority.DOES_NOT_MATTER;
    }

    @Override
    void run();

    /**
     * The order in which the hooks run: FIRST before HIGH before MEDIUM before LOW before
     * DOES_NOT_MATTER.
     */
    enum ShutdownPriority {
        FIRST,
        HIGH,
        MEDIUM,
        LOW,
        DOES_NOT_MATTER
    }
}
