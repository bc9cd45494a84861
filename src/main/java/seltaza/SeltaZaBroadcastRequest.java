/*
 * Cluster message carrying an immutable list of SeltaZa chunks and a fixed request type string.
 * The constructor rejects a null list, so getChunks never returns null.
 */
package seltaza;

import request.ClusterMessage;
import tracing.SeltaZa;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class SeltaZaBroadcastRequest implements ClusterMessage {
    private final ImmutableList<SeltaZa> chunks;

    public SeltaZaBroadcastRequest(@NotNull final ImmutableList<SeltaZa> chunks) {
        // A null list throws NullPointerException here, before the field is set.
        Preconditions.checkNotNull(chunks);
        this.chunks = chunks;
    }

    @Override
    public String getRequestType() {
        return "SeltaZaBroadcastRequest";
    }

    public ImmutableList<SeltaZa> getChunks() {
        return chunks;
    }
}
