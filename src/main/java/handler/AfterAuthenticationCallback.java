package handler;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * One extension's handling of a finished login; it gets an input and gives nothing back. It runs
 * with the extension's class loader as context class loader.
 */
public interface AfterAuthenticationCallback {

    void accept(@NotNull Object input);

    @NotNull
    ClassLoader getClassLoader();
}
