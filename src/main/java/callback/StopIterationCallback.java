package callback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.WrappableRequest;
import request.WrappedRequestExecution;

/**
 * Special {@link FutureTargetedCallback} that returns {@link IterationAction#STOP} instead of
 * {@code null} on timeouts.
 */
public class StopIterationCallback<RQ extends WrappableRequest<RQ>> extends FutureTargetedCallback<IterationAction, RQ> {

    /**
     * A timeout ends the iteration with STOP instead of failing the future.
     */
    @Override
    public void onTimeout(@NotNull final WrappedRequestExecution<IterationAction, RQ> execution) {
        future.set(IterationAction.STOP);
    }
}
