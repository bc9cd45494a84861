package app.cluster;

import session.request.ClientSessionBatchedRequest;
import session.request.ClientSessionMapBatch;

import callback.FutureResponseCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.RequestExecution;

/**
 * Completes a ClientSessionMapBatch future for a ClientSessionBatchedRequest with null on the
 * suspected outcome, not an exception; callers must accept a null batch.
 */
public class NullResultCallback extends FutureResponseCallback<ClientSessionMapBatch, ClientSessionBatchedRequest> {

    @Override
    public void onSuspected(@NotNull RequestExecution<ClientSessionMapBatch, ClientSessionBatchedRequest> execution) {
        future.set(null);
    }
}
