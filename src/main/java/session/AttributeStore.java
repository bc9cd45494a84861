/*
 * Declares the asynchronous per-client attribute operations: set with or without expiry, get one
 * or all, and remove one or all, each returning a ListenableFuture. AsyncAttributeStore implements
 * it.
 */
package session;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import attributestore.WriteResult;

public interface AttributeStore {

    @NotNull ListenableFuture<Boolean> setAttribute(@NotNull String clientId, @NotNull String attributeName, @NotNull byte[] attributeValue);
    @NotNull ListenableFuture<WriteResult> setAttributeWithExpiry(@NotNull String clientId, @NotNull String attributeName, @NotNull byte[] attributeValue, long expiry, boolean updateExpiry);
    @NotNull ListenableFuture<byte[]> getAttribute(@NotNull String clientId, @NotNull String attributeName);
    @NotNull ListenableFuture<ImmutableMap<String, byte[]>> getAttributes(@NotNull String clientId);
    /**
     * attributeName is the only nullable parameter, and AsyncAttributeStore passes null for it
     * from removeAllAttributes.
     */
    @NotNull ListenableFuture<byte[]> removeAttribute(@NotNull String clientId, @Nullable String attributeName);
    @NotNull ListenableFuture<Void> removeAllAttributes(@NotNull String clientId);

}
