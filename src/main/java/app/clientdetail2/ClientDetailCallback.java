/*
 * Passes the outcome of a detail lookup into a future the caller owns. On success the connection
 * captured at construction and the result, which may be null, are combined into one ClientDetails.
 * On failure the throwable is passed on unchanged.
 */
package app.clientdetail2;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import clients.ClientDetailResult;
import clients.ClientDetails;
import clients.ConnectionResult;

public class ClientDetailCallback implements FutureCallback{
    private final SettableFuture<ClientDetails> future;
    private final ConnectionResult session;


    public ClientDetailCallback(SettableFuture<ClientDetails> future, ConnectionResult session) {
        this.future = future;
        this.session = session;

    }

    public void complete(@Nullable ClientDetailResult result) {

        final ClientDetails details = new ClientDetails(session, result);
        future.set(details);
    }

    @Override
    public void onFailure(Throwable throwable) {
        future.setException(throwable);
    }

    @Override
    public void onSuccess(@Nullable Object o) {
        // The untyped value is cast first, so any success value other than a ClientDetailResult or
        // null throws before the future is set.
        complete((ClientDetailResult)o);
    }
}
