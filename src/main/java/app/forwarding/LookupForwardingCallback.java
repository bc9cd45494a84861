/*
 * Completes a WriteResult future for an AttributeStoreIfNewerRequest. On the not-responsible
 * outcome it resends the same request through the execution's ClusterMessenger, to the key
 * AttributeStoreImpl.buildKey makes from the request name, expecting a WriteResult. It attaches
 * itself to that call, so the reply comes back here.
 */
package app.forwarding;

import attribute.AttributeStoreIfNewerRequest;

import attributestore.AttributeStoreImpl;

import attributestore.WriteResult;

import callback.FutureResponseCallback;

import cluster5.ClusterMessenger;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.RequestExecution;

public class LookupForwardingCallback extends FutureResponseCallback<WriteResult, AttributeStoreIfNewerRequest> {

    private final @NotNull AttributeStoreImpl store;

    public LookupForwardingCallback(@NotNull AttributeStoreImpl store) {
        this.store = store;
    }

    @Override
    public void onNotResponsible(@NotNull RequestExecution<WriteResult, AttributeStoreIfNewerRequest> execution) {
        ClusterMessenger clusterMessenger = execution.getCallbackTarget();
        AttributeStoreIfNewerRequest request = execution.getRequest();

        clusterMessenger.sendRequestAsync(request, store.buildKey(request.getRequestName()), WriteResult.class)
                .addCallback(this);
    }

    @Override
    public void onSuspected(@NotNull RequestExecution<WriteResult, AttributeStoreIfNewerRequest> execution) {
        // Suspected takes the same resend path, gated by the base class's runIfResponsible.
        runIfResponsible(execution, () -> onNotResponsible(execution));
    }
}
