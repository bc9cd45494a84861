/*
 * Routes an IxveNiaPollAllRequest to AsyncFlowStoreImpl.fetchFlow with this callback, which is
 * typed to yield a PacketIdResult. handle retries by scheduling handleDirect again through the
 * inherited scheduleRetry, so both paths reach the same delegate call.
 */
package delegating;

import app.flow.AsyncFlowStoreImpl;
import app.flow.PacketIdResult;

import ixvenia.IxveNiaPollAllRequest;

import request.RequestExecution;

import callback.FutureResponseCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class DelegatingCallback extends FutureResponseCallback<PacketIdResult, IxveNiaPollAllRequest> {

    private final @NotNull AsyncFlowStoreImpl delegate;

    public DelegatingCallback(@NotNull AsyncFlowStoreImpl delegate) {
        this.delegate = delegate;
    }

    @Override
    public void handleDirect(@NotNull RequestExecution<PacketIdResult, IxveNiaPollAllRequest> execution) {
        delegate.fetchFlow(execution.getRequest(), this);
    }

    @Override
    public void handle(@NotNull RequestExecution<PacketIdResult, IxveNiaPollAllRequest> execution) {
        // The retry reuses handleDirect, so any change to the direct path also changes what the
        // retry does.
        scheduleRetry(execution, () -> handleDirect(execution));
    }

}
