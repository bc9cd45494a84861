/*
 * Completes an ItemBundle future for an AttributeRetrieveAttributeRequest. On the not-responsible
 * outcome it resends the same request through the execution's ClusterMessenger, to the key
 * AttributeStoreImpl.buildKey makes from the request name, expecting an ItemBundle. It attaches
 * itself to that call, so a further not-responsible answer resends again.
 */
package app.forwarding;

import attribute.AttributeRetrieveAttributeRequest;

import attributestore.AttributeStoreImpl;

import callback.FutureResponseCallback;

import cluster5.ClusterMessenger;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.RequestExecution;

import attributestore.ItemBundle;

public class ResultForwardingCallback extends FutureResponseCallback<ItemBundle, AttributeRetrieveAttributeRequest> {

    private final @NotNull AttributeStoreImpl store;

    public ResultForwardingCallback(@NotNull AttributeStoreImpl store) {
        this.store = store;
    }

    @Override
    public void onNotResponsible(@NotNull RequestExecution<ItemBundle, AttributeRetrieveAttributeRequest> execution) {

        ClusterMessenger clusterMessenger = execution.getCallbackTarget();
        AttributeRetrieveAttributeRequest request = execution.getRequest();

        clusterMessenger.sendRequestAsync(request, store.buildKey(request.getRequestName()), ItemBundle.class)
                .addCallback(this);
    }

    @Override
    public void onSuspected(@NotNull RequestExecution<ItemBundle, AttributeRetrieveAttributeRequest> execution) {
        // Suspected reuses the resend path only when the base class's runIfResponsible runs the
        // lambda.
        runIfResponsible(execution, () -> onNotResponsible(execution));
    }
}
