/*
 * Completes a no-value future for a CheckConnectedClientsRequest with null on both the
 * not-responsible and suspected outcomes, so neither is reported as an error; other outcomes
 * follow the base class.
 */
package app.cluster;

import session.request.CheckConnectedClientsRequest;

import callback.FutureResponseCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.RequestExecution;

public class VoidAckCallback extends FutureResponseCallback<Void, CheckConnectedClientsRequest> {

    @Override
    public void onNotResponsible(@NotNull RequestExecution<Void, CheckConnectedClientsRequest> execution) {
        future.set(null);
    }

    @Override
    public void onSuspected(@NotNull RequestExecution<Void, CheckConnectedClientsRequest> execution) {
        future.set(null);
    }
}
