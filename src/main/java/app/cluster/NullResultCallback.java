package app.cluster;

import session.request.ClientSessionMapBatch;

import clusterrequest.ClientSessionMapBatchResponse;

import callback.FutureResponseCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.RequestExecution;

/**
 * A suspected node completes the batch with a null response, so callers must expect null.
 */
public class NullResultCallback extends FutureResponseCallback<ClientSessionMapBatchResponse, ClientSessionMapBatch> {

    @Override
    public void onSuspected(@NotNull RequestExecution<ClientSessionMapBatchResponse, ClientSessionMapBatch> execution) {
        future.set(null);
    }
}
