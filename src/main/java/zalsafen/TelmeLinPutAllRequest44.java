/*
 * Collects keyed requests into one cluster message, either from a ready set or by converting each
 * RetainedEntry of a telmelin.TelmeLinPutAllRequest. Conversion keeps only entries that have a
 * message, wrapping each in TelmeLinReplicateAddRequest44; entries with a null message are
 * dropped, so this form holds no removals.
 */
package zalsafen;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.ClusterMessage;
import request.KeyedRequest;

import retained3.RetainedEntry;

import telmelin.TelmeLinPutAllRequest;
import telmelin.TelmeLinReplicateAddRequest;

@SuppressWarnings("unused")
public class TelmeLinPutAllRequest44 implements ClusterMessage {

    private final @NotNull ImmutableSet<KeyedRequest> requests;

    public TelmeLinPutAllRequest44(final @NotNull ImmutableSet<KeyedRequest> requests) {
        this.requests = requests;
    }

    public TelmeLinPutAllRequest44(@NotNull final TelmeLinPutAllRequest request) {
        // Entries that are equal collapse to one in the built set.
        final ImmutableSet.Builder<KeyedRequest> builder = ImmutableSet.builder();

        for (final RetainedEntry message : request.getMessages()) {
            // For example, three entries, one with a null message, give a set of two add requests.
            if (message.getMessage() != null) {
                // The message is cast to retained2.TelmeLin, so an entry holding any other message
                // type throws ClassCastException and no request is built.
                builder.add(new TelmeLinReplicateAddRequest44(
                        new TelmeLinReplicateAddRequest(
                                message.getTopic(),
                                (retained2.TelmeLin) message.getMessage(),
                                message.getTimestamp(),
                                message.getProperties())
                ));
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
        return "TelmeLinPutAllRequest_4_4";
    }

    public @NotNull ImmutableSet<KeyedRequest> getRequests() {
        return requests;
    }

}
