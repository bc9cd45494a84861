/*
 * Finishes markActive's result after the subscription removal that ConnectCallback starts for a
 * timestamp of 0, reporting whether a session was refreshed or the removal's failure.
 */
package app.clientsession;

import com.google.common.util.concurrent.FutureCallback;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

class ConnectCleanupCallback implements FutureCallback<Void>
{
    final ConnectCallback parent;
    final boolean connected;

    ConnectCleanupCallback(final ConnectCallback parent, final boolean connected)
    {
        this.parent = parent;
        this.connected = connected;
    }

    @Override
    public void onSuccess(@Nullable final Void empty)
    {
        parent.future.set(connected);
    }

    @Override
    public void onFailure(@NotNull final Throwable throwable)
    {
        parent.future.setException(throwable);
    }
}
