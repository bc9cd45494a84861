/*
 * Indexed CountdownCallback for attribute store replication. dispatch casts the execution's
 * request to AttributeReplicateStoreRequest and hands it to AttributeStoreImpl.replicateStore with
 * this callback. Copies for other indexes come from withIndex, or from createCallback, which
 * returns the same, and they share the store of their source.
 */
package app.forwarding;

import attribute.AttributeReplicateStoreRequest;

import attributestore.AttributeStoreImpl;

import callback.CountdownCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.RequestExecution;

public class ResponseForwardingCallback extends CountdownCallback {

    private final @NotNull AttributeStoreImpl store;

    public ResponseForwardingCallback(int index, @NotNull AttributeStoreImpl store) {
        super(index);
        this.store = store;
    }

    private ResponseForwardingCallback(@NotNull ResponseForwardingCallback other, int index) {
        super(other, index);
        store = other.store;
    }

    @Override
    protected void dispatch(@NotNull RequestExecution execution) {
        // An execution carrying any other request type fails here with ClassCastException.
        store.replicateStore((AttributeReplicateStoreRequest) execution.getRequest(), this);
    }

    public @NotNull ResponseForwardingCallback withIndex(int index) {
        return new ResponseForwardingCallback(this, index);
    }

    @Override
    public @NotNull CountdownCallback createCallback(int index) {
        return withIndex(index);
    }
}
