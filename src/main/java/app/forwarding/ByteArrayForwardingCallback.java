/*
 * Completes a byte array future for an AttributeDeleteRequest. On the not-responsible outcome it
 * resends the same request through the execution's ClusterMessenger, to the key
 * AttributeStoreImpl.buildKey makes from the request name. It attaches itself to that call, so the
 * next reply lands here.
 */
package app.forwarding;

import attributestore.AttributeStoreImpl;

import attribute.AttributeDeleteRequest;

import callback.FutureResponseCallback;

import cluster5.ClusterMessenger;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.RequestExecution;

public class ByteArrayForwardingCallback extends FutureResponseCallback<byte[], AttributeDeleteRequest> {

    private final @NotNull AttributeStoreImpl store;

    public ByteArrayForwardingCallback(@NotNull AttributeStoreImpl store) {
        this.store = store;
    }

    @Override
    public void onNotResponsible(@NotNull RequestExecution<byte[], AttributeDeleteRequest> execution) {

        ClusterMessenger clusterMessenger = execution.getCallbackTarget();
        AttributeDeleteRequest request = execution.getRequest();

        clusterMessenger.sendRequestAsync(request, store.buildKey(request.getRequestName()), byte[].class)
                .addCallback(this);
    }

    @Override
    public void onSuspected(@NotNull RequestExecution<byte[], AttributeDeleteRequest> execution) {
        // Suspected reuses the resend path only when the base class's runIfResponsible runs it.
        runIfResponsible(execution, () -> onNotResponsible(execution));
    }
}
