/*
 * Kryo serializer for LicenseCheckRequest that writes the license with its class tag and then the
 * check reason as an int. read takes both back in the same order and builds the request.
 */
package codec.metadata;

import app.license2.LicenseCheckReason;
import license3.LicenseCheckRequest;
import license3.LicenseDetails;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Serializer for LicenseCheckRequest
 */
public class QualifiedMetadataSerializer extends Serializer<LicenseCheckRequest> {

    @Override
    public void write(@NotNull final Kryo kryo,
                      @NotNull final Output output,
                      @NotNull final LicenseCheckRequest payload) {
        kryo.writeClassAndObject(output, payload.getLicense());
        // The reason is stored by getValue rather than by ordinal and is mapped back with
        // LicenseCheckReason.fromValue. The bytes therefore depend on those values, not on the
        // order of the enum constants.
        output.writeInt(payload.getContext().getValue());
    }

    @Override
    @NotNull
    public LicenseCheckRequest read(@NotNull final Kryo kryo,
                                               @NotNull final Input input,
                                               @NotNull final Class<LicenseCheckRequest> type) {
        // The license comes first because write put it first, and the int that follows is the
        // reason.
        final LicenseDetails license = (LicenseDetails) kryo.readClassAndObject(input);
        final LicenseCheckReason context = LicenseCheckReason.fromValue(input.readInt());

        return new LicenseCheckRequest(license, context);
    }
}
