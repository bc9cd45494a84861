/*
 * Completes markActive's result. A refreshed session, meaning a non-null value, is replicated
 * without the result waiting for the copy. With a timestamp of 0, the client's subscriptions are
 * removed first, and ConnectCleanupCallback reports once that is done.
 */
package app.clientsession;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.futures.FutureUtils;

/**
 * Callback for {@link ClientSessionPersistence#markActive}.
 */
class ConnectCallback implements FutureCallback<ClientSessionPersistence.SessionWithClock>
{
    final ClientSessionPersistence outer;
    final String clientId;
    final long timestamp;
    final SettableFuture<Boolean> future;

    ConnectCallback(
            final ClientSessionPersistence outer,
            final String clientId,
            final long timestamp,
            final SettableFuture<Boolean> future)
    {
        this.outer = outer;
        this.clientId = clientId;
        this.timestamp = timestamp;
        this.future = future;
    }

    @Override
    public void onSuccess(@Nullable final ClientSessionPersistence.SessionWithClock connected)
    {
        // A null value means no session was stored locally, and the result is false.
        final boolean connect = connected != null;
        if (connect) {
            final var persisted = this.outer.storeMessage(
                    clientId,
                    connected.session,
                    System.currentTimeMillis(),
                    connected.vectorClock);
            FutureUtils.fireAndForget(persisted);
        }
        // A timestamp of 0 delays the answer until the subscriptions are gone. Any other timestamp
        // answers at once.
        if (timestamp == 0) {
            FutureUtils.addCallback(outer.subscriptionPersistence.removeAll(clientId),
                    new ConnectCleanupCallback(this, connect));
        }
        else {
            this.future.set(connect);
        }
    }

    @Override
    public void onFailure(@NotNull final Throwable throwable)
    {
        this.future.setException(throwable);
    }
}
