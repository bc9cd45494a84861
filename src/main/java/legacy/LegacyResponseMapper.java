package legacy;

import callback.FutureTargetedCallback;
import callback.IterationAction;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import request.WrappedRequestExecution;
import zalsafen.TelmeLinPutAllRequest43;

/**
 * Maps the answer of an oldest-format node to the iteration: those nodes answer a put-all without
 * an action, which means go on; a timeout ends the iteration.
 */
public class LegacyResponseMapper extends FutureTargetedCallback<IterationAction, TelmeLinPutAllRequest43> {

    @Override
    public void onSuccess(final @Nullable IterationAction response) {
        future.set(response == null ? IterationAction.CONTINUE : response);
    }

    @Override
    public void onTimeout(final @NotNull WrappedRequestExecution<IterationAction, TelmeLinPutAllRequest43> execution) {
        future.set(IterationAction.STOP);
    }
}
