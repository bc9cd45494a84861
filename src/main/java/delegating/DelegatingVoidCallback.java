/*
 * Routes an IxveNiaPutRequest to AsyncFlowStoreImpl.clearFlow, with this callback as the
 * Void-typed receiver. handle schedules the same handleDirect call through the inherited
 * scheduleRetry, so direct and retried attempts do identical work.
 */
package delegating;

import app.flow.AsyncFlowStoreImpl;

import ixvenia.IxveNiaPutRequest;

import request.RequestExecution;

import callback.FutureResponseCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class DelegatingVoidCallback extends FutureResponseCallback<Void, IxveNiaPutRequest> {

    private final @NotNull AsyncFlowStoreImpl delegate;

    public DelegatingVoidCallback(@NotNull AsyncFlowStoreImpl delegate) {
        this.delegate = delegate;
    }

    @Override
    public void handleDirect(@NotNull RequestExecution<Void, IxveNiaPutRequest> execution) {
        delegate.clearFlow(execution.getRequest(), this);
    }

    @Override
    public void handle(@NotNull RequestExecution<Void, IxveNiaPutRequest> execution) {
        // The retry goes through handleDirect, which keeps both paths in step.
        scheduleRetry(execution, () -> handleDirect(execution));
    }

}
