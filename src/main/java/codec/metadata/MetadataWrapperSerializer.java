/*
 * Kryo serializer for JoinLicenseCheckRequest that stores only the request's license, prefixed
 * with its class, and rebuilds the request around that single decoded object.
 */
package codec.metadata;

import license3.JoinLicenseCheckRequest;
import license3.LicenseDetails;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Serializer for JoinLicenseCheckRequest
 */
public class MetadataWrapperSerializer extends Serializer<JoinLicenseCheckRequest> {

    /**
     * writeClassAndObject records the runtime class, so the license's concrete type and a null
     * value both survive the round trip.
     */
    @Override
    public void write(@NotNull final Kryo kryo,
                      @NotNull final Output output,
                      @NotNull final JoinLicenseCheckRequest value) {
        // Write the license together with its class
        kryo.writeClassAndObject(output, value.getLicense());
    }

    @Override
    @NotNull
    public JoinLicenseCheckRequest read(@NotNull final Kryo kryo,
                                           @NotNull final Input input,
                                           @NotNull final Class<JoinLicenseCheckRequest> type) {
        // The cast accepts LicenseDetails or any subclass, but it throws ClassCastException if the
        // stream names an unrelated class.
        @NotNull final LicenseDetails metadata = (LicenseDetails) kryo.readClassAndObject(input);
        return new JoinLicenseCheckRequest(metadata);
    }
}
