/*
 * Completes a ClientInfoCollection future for an OnlineClientInformationRequest. The suspected
 * outcome yields a collection over an empty immutable set rather than an error; other outcomes
 * keep the base class's handling.
 */
package app.cluster;

import session.request.OnlineClientInformationRequest;

import clients.ClientInfoCollection;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import callback.FutureResponseCallback;

import request.RequestExecution;

public class EmptyClientListCallback extends FutureResponseCallback<ClientInfoCollection, OnlineClientInformationRequest> {

    @Override
    public void onSuspected(@NotNull RequestExecution<ClientInfoCollection, OnlineClientInformationRequest> execution) {
        future.set(new ClientInfoCollection(ImmutableSet.of()));
    }
}
