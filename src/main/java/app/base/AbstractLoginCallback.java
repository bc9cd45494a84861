package app.base;

import tasks.OutputTaskContext;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Receives a login output after each extension's callback has run.
 *
 * @param <T> the type of the login output
 */
public abstract class AbstractLoginCallback<T> extends OutputTaskContext<T> {

    protected AbstractLoginCallback(final @NotNull String name) {
        super(name);
    }

    public abstract void onRequest(@NotNull T output);

    @Override
    public void collect(final @NotNull T output) {
        onRequest(output);
    }
}
