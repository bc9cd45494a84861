package zalsafen;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import message.Metadata;
import message.RetainedMessage;

import telmelin.TelmeLinAddRequest;

/**
 * Same as TelmeLinBase except for its own request type and a message passed through
 * Metadata.of.
 */
public class TelmeLinAddRequest44 extends TelmeLinBase {

    public TelmeLinAddRequest44(@NotNull final TelmeLinAddRequest request) {
        super(request);
    }

    @Override
    public @NotNull String getRequestType() {
        return "TelmeLinAddRequest_4_4";
    }

    /**
     * getRequest still returns the wrapped request with its unconverted message; only this getter
     * applies Metadata.of.
     */
    @Override
    public @NotNull RetainedMessage getMessage() {
        return Metadata.of(super.getMessage());
    }

}
