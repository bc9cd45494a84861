package app.replication.callback;

import callback.FutureResponseCallback;
import callback.IterationAction;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.ClusterMessage;
import request.RequestExecution;

/**
 * Counterpart of StopIterationCallback for requests that are not wrappable: a timeout ends the
 * iteration with STOP instead of failing the future.
 */
public class StopOnTimeoutCallback<RQ extends ClusterMessage> extends FutureResponseCallback<IterationAction, RQ> {

    @Override
    public void onTimeout(@NotNull final RequestExecution<IterationAction, RQ> execution) {
        future.set(IterationAction.STOP);
    }
}
