package zalsafen;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.AbstractWrappedRequest;
import request.KeyedRequest;

import retained3.RetainedEntry;

import telmelin.TelmeLinReplicateAddRequest;
import telmelin.TelmeLinReplicateRemoveRequest;

/**
 * Unlike TelmeLinPutAllRequest44, this keeps every input entry, as either an add or a
 * remove.
 */
@SuppressWarnings("unused")
public class TelmeLinPutAllRequest extends AbstractWrappedRequest<TelmeLinPutAllRequest> {

    private final @NotNull ImmutableSet<KeyedRequest> requests;

    public TelmeLinPutAllRequest(final @NotNull ImmutableSet<KeyedRequest> requests) {
        this.requests = requests;
    }

    /**
     * A null message becomes a replicate-remove request built from timestamp, properties and topic
     * in that order. Any other message becomes a replicate-add wrapped in
     * TelmeLinReplicateBase.
     */
    public TelmeLinPutAllRequest(@NotNull final telmelin.TelmeLinPutAllRequest req) {
        // Every entry adds exactly one element, so the input count is the exact expected size.
        final ImmutableSet.Builder<KeyedRequest> builder = ImmutableSet.builderWithExpectedSize(req.getMessages().size());

        for (final RetainedEntry message : req.getMessages()) {
            if (message.getMessage() == null) {
                builder.add(new TelmeLinReplicateRemoveRequest(
                        message.getTimestamp(),
                        message.getProperties(),
                        message.getTopic()));
            } else {
                builder.add(new TelmeLinReplicateBase(new TelmeLinReplicateAddRequest(
                        message.getTopic(),
                        (retained2.TelmeLin) message.getMessage(),
                        message.getTimestamp(),
                        message.getProperties())));
            }
        }

        this.requests = builder.build();
    }

    /**
     * Names the request in the answer's log lines.
     */
    public @NotNull String getRequestId() {
        return getRequestType();
    }

    @SuppressWarnings("unused")
    @Override
    public @NotNull String getRequestType() {
        // Differs from TelmeLinPutAllRequest44's type string, so receivers can tell the two
        // forms apart.
        return "TelmeLinPutAllRequest";
    }

    public @NotNull ImmutableSet<KeyedRequest> getRequests() {
        return requests;
    }
}
