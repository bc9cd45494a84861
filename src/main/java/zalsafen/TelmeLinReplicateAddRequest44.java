package zalsafen;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import message.Metadata;
import message.RetainedMessage;

import telmelin.TelmeLinReplicateAddRequest;

/**
 * Same as TelmeLinReplicateBase except for its own request type and a message passed
 * through Metadata.of.
 */
public class TelmeLinReplicateAddRequest44 extends TelmeLinReplicateBase {

    public TelmeLinReplicateAddRequest44(@NotNull final TelmeLinReplicateAddRequest request) {
        super(request);
    }

    @Override
    public @NotNull String getRequestType() {
        return "TelmeLinReplicateAddRequest_4_4";
    }

    @Override
    public @NotNull RetainedMessage getMessage() {
        return Metadata.of(super.getMessage());
    }

}
