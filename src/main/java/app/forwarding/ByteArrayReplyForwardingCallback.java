/*
 * Completes a byte array future for an AttributeRetrieveRequest. On the not-responsible outcome it
 * resends the same request through the execution's ClusterMessenger, to the key
 * AttributeStoreImpl.buildKey makes from the request name. It attaches itself to that call, so its
 * reply completes this future.
 */
package app.forwarding;

import attribute.AttributeRetrieveRequest;

import attributestore.AttributeStoreImpl;

import callback.FutureResponseCallback;

import cluster5.ClusterMessenger;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.RequestExecution;

public class ByteArrayReplyForwardingCallback extends FutureResponseCallback<byte[], AttributeRetrieveRequest> {

    private final @NotNull AttributeStoreImpl store;

    public ByteArrayReplyForwardingCallback(@NotNull AttributeStoreImpl store) {
        this.store = store;
    }

    @Override
    public void onNotResponsible(@NotNull RequestExecution<byte[], AttributeRetrieveRequest> execution) {

        ClusterMessenger clusterMessenger = execution.getCallbackTarget();
        AttributeRetrieveRequest request = execution.getRequest();

        clusterMessenger.sendRequestAsync(request, store.buildKey(request.getRequestName()), byte[].class)
                .addCallback(this);
    }

    @Override
    public void onSuspected(@NotNull RequestExecution<byte[], AttributeRetrieveRequest> execution) {
        // Suspected reuses the resend path only when the base class's runIfResponsible runs it.
        runIfResponsible(execution, () -> onNotResponsible(execution));
    }
}
