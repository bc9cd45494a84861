package zalsafen;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import request.AbstractWrappedRequest;
import retained3.RetainedEntry;

/**
 * The retained message put-all request in the form of the oldest nodes (before 4.5.0): the
 * retained entries themselves, as the request carries them.
 */
public class TelmeLinPutAllRequest43 extends AbstractWrappedRequest<TelmeLinPutAllRequest43> {

    private final @NotNull ImmutableList<RetainedEntry> messages;

    public TelmeLinPutAllRequest43(final @NotNull ImmutableList<RetainedEntry> messages) {
        this.messages = messages;
    }

    public TelmeLinPutAllRequest43(final @NotNull telmelin.TelmeLinPutAllRequest request) {
        this(request.getMessages());
    }

    @Override
    public @NotNull String getRequestType() {
        return "TelmeLinPutAllRequest_4_3";
    }

    public @NotNull ImmutableList<RetainedEntry> getMessages() {
        return messages;
    }
}
