/*
 * Indexed CountdownCallback for attribute delete replication. dispatch casts the execution's
 * request to AttributeReplicateDeleteRequest and hands it to AttributeStoreImpl.replicateDelete
 * with this callback. Copies for other indexes come from withIndex, or from createCallback, which
 * returns the same, and they share the store of their source.
 */
package app.forwarding;

import attribute.AttributeReplicateDeleteRequest;

import attributestore.AttributeStoreImpl;

import callback.CountdownCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.RequestExecution;

public class RequestForwardingCallback extends CountdownCallback {

    private final @NotNull AttributeStoreImpl store;

    public RequestForwardingCallback(int index, @NotNull AttributeStoreImpl store) {
        super(index);
        this.store = store;
    }

    private RequestForwardingCallback(@NotNull RequestForwardingCallback other, int index) {
        super(other, index);
        store = other.store;
    }

    @Override
    protected void dispatch(@NotNull RequestExecution execution) {
        // An execution carrying any other request type fails here with ClassCastException.
        store.replicateDelete((AttributeReplicateDeleteRequest) execution.getRequest(), this);
    }

    public @NotNull RequestForwardingCallback withIndex(int index) {
        return new RequestForwardingCallback(this, index);
    }

    @Override
    public @NotNull CountdownCallback createCallback(int index) {
        return withIndex(index);
    }
}
