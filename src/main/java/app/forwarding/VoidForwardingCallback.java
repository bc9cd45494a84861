/*
 * Completes a no-value future for an AttributeStoreRequest. On the not-responsible outcome it
 * resends the same request through the execution's ClusterMessenger, to the key
 * AttributeStoreImpl.buildKey makes from the request name. It attaches itself to that call, so the
 * next reply completes this future.
 */
package app.forwarding;

import attribute.AttributeStoreRequest;

import attributestore.AttributeStoreImpl;

import callback.FutureResponseCallback;

import cluster5.ClusterMessenger;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.RequestExecution;

public class VoidForwardingCallback extends FutureResponseCallback<Void, AttributeStoreRequest> {

    private final @NotNull AttributeStoreImpl store;

    public VoidForwardingCallback(@NotNull AttributeStoreImpl store) {
        this.store = store;
    }

    @Override
    public void onNotResponsible(@NotNull RequestExecution<Void, AttributeStoreRequest> execution) {

        ClusterMessenger clusterMessenger = execution.getCallbackTarget();
        AttributeStoreRequest request = execution.getRequest();

        clusterMessenger.sendRequestAsync(request, store.buildKey(request.getRequestName()), Void.class)
                .addCallback(this);
    }

    @Override
    public void onSuspected(@NotNull RequestExecution<Void, AttributeStoreRequest> execution) {
        // Suspected takes the same resend path, gated by the base class's runIfResponsible.
        runIfResponsible(execution, () -> onNotResponsible(execution));
    }
}
