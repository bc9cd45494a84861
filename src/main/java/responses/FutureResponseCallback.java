/*
 * ResponseCallback that completes a Guava SettableFuture instead of sending anything. An OK status
 * or a bare body sets the future's value, and any other status fails it with an exception. The
 * request is kept only to choose the exception when a failure comes with an error code.
 */
package responses;

import request.ClusterMessage;

import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class FutureResponseCallback<S, Q extends ClusterMessage> implements ResponseCallback {
    private final SettableFuture<S> future;
    private final Q request;

    public FutureResponseCallback(final SettableFuture<S> future, final Q request) {
        this.future = future;
        this.request = request;
    }

    @Override
    public <R> void reply(@NotNull ResponseStatus status, R body, int errorCode) {
        if (status != ResponseStatus.OK) {
            // A non-zero error code goes through ResponseMessage.toException with the request's
            // class. Zero falls back to the status's own exception.
            if (errorCode != 0) {
                future.setException(ResponseMessage.toException(request, errorCode, status));
            } else {
                future.setException(status.toException());
            }
        } else {
            //noinspection unchecked
            future.set((S) body);
        }
    }

    @Override
    public <R> void reply(final ResponseStatus status, final R body) {
        if (status != ResponseStatus.OK) {
            future.setException(status.toException());
        } else {
            //noinspection unchecked
            future.set((S) body);
        }
    }

    @Override
    public void reply(final ResponseStatus status) {
        if (status != ResponseStatus.OK) {
            future.setException(status.toException());
        } else {
            // A status-only OK completes the future with null.
            future.set(null);
        }
    }

    @Override
    public <R> void reply(R body) {
        //noinspection unchecked
        future.set((S) body);
    }

    @Override
    public void reply() {
        future.set(null);
    }

}
