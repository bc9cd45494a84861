package context;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import handler.AfterAuthenticationCallback;
import tasks.InputOutputTask;
import tasks.InputTaskContext;
import tasks.OutputTaskContext;

/**
 * Runs the tasks of extensions (control center authenticators and their callbacks) on the
 * extension executor, each with its extension's class loader as context class loader.
 */
public interface AuthExecutor {

    /**
     * Runs task.apply(input, output) and hands what it returns to context.collect.
     */
    <T> void addInputOutputTask(@NotNull OutputTaskContext<T> context, @NotNull Object input, @NotNull T output,
                                @NotNull InputOutputTask task);

    /**
     * Runs task.accept(input).
     */
    void addInputTask(@NotNull InputTaskContext context, @NotNull Object input, @NotNull AfterAuthenticationCallback task);
}
