package tasks;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * One extension's part of a task with an input and an output: it reads the input, writes the
 * shared output and returns it. It runs with the extension's class loader as context class loader.
 */
public interface InputOutputTask {

    @NotNull
    Object apply(@NotNull Object input, @NotNull Object output);

    @NotNull
    ClassLoader getClassLoader();
}
