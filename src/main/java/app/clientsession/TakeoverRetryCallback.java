/*
 * Follows the takeover request from TakeoverCallback. On success or failure alike, the new session
 * is persisted, so a failed takeover never blocks the connect, and the failure is only logged.
 */
package app.clientsession;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.runtime.ThrowableHelper;

import session.request.OperationResult;

class TakeoverRetryCallback implements FutureCallback<Void>
{
    final TakeoverCallback parent;

    TakeoverRetryCallback(final TakeoverCallback parent)
    {
        this.parent = parent;
    }

    @Override
    public void onSuccess(final Void empty)
    {
        final ListenableFuture<OperationResult> future =
                parent.outer.persistSession(parent.pending.clientId, parent.session, parent.timestamp,
                        parent.pending.cleanStart);
        parent.pending.future.setFuture(future);
    }

    @Override
    public void onFailure(@NotNull final Throwable throwable)
    {
        // The connect goes ahead even though the old node could not confirm the takeover.
        final ListenableFuture<OperationResult> future =
                parent.outer.persistSession(parent.pending.clientId, parent.session, parent.timestamp,
                        parent.pending.cleanStart);
        parent.pending.future.setFuture(future);
        ThrowableHelper.logError("Exception on client takeover ", throwable);
    }
}
