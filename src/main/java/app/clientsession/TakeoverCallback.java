/*
 * Runs once drainConnectQueue has read the stored session. If the old session still has
 * isCleanStart set and names a node other than the one the client now connects to, that node is
 * asked to give the client up first. Persisting then follows in either case.
 */
package app.clientsession;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.futures.FutureUtils;

import session.ClientSession;
import session.request.OperationResult;

/**
 * Callback when old session has been retrieved.
 */
class TakeoverCallback implements FutureCallback<ClientSession>
{
    final ClientSessionPersistence outer;
    final ClientSessionPersistence.PendingConnect pending;
    final ClientSession session;
    final long timestamp;

    TakeoverCallback(final ClientSessionPersistence outer,
                     final ClientSessionPersistence.PendingConnect pending,
                     final ClientSession session,
                     final long timestamp)
    {
        this.outer = outer;
        this.pending = pending;
        this.session = session;
        this.timestamp = timestamp;
    }

    @Override
    public void onSuccess(@Nullable final ClientSession old)
    {
        // For example, old node n1 with the new connect on n2 leads to a takeover request to n1.
        // The old expiry interval goes as its timestamp.
        if (old != null && old.isCleanStart() && !old.getConnectedNode().equals(pending.nodeId)) {
            final var takeoverRequest = this.outer.takeOverClient(
                    pending.clientId,
                    old.getConnectedNode(),
                    old.getSessionExpiryInterval());
            FutureUtils.addCallback(takeoverRequest, new TakeoverRetryCallback(this));
        }
        else {
            // No takeover is needed, so the new session is persisted right away. pending.future
            // follows that result.
            final ListenableFuture<OperationResult> future =
                    this.outer.persistSession(pending.clientId, session, timestamp, pending.cleanStart);
            pending.future.setFuture(future);
        }
    }

    @Override
    public void onFailure(@NotNull final Throwable throwable)
    {
        pending.future.setException(throwable);
    }
}
