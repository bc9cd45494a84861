/*
 * Kryo serializer for LicenseDetails that writes five values in a fixed order: the license type as
 * its enum ordinal, the nullable name, the nullable lower and upper CPU bounds, and the connection
 * limit as a plain int. read decodes them in that order and passes them to a constructor whose
 * argument order differs.
 */
package codec.metadata;

import license3.LicenseDetails;
import license3.LicenseType;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Serializer for LicenseDetails
 */
public class MessageMetadataSerializer extends Serializer<LicenseDetails> {

    @Override
    public void write(@NotNull final Kryo kryo,
                      @NotNull final Output output,
                      @NotNull final LicenseDetails metadata) {
        // The ordinal ties the encoding to the declaration order of LicenseType. Reordering
        // constants changes what older bytes decode to, and an out-of-range int makes
        // values()[...] throw ArrayIndexOutOfBoundsException.
        output.writeInt(metadata.getLicenseType().ordinal());
        kryo.writeObjectOrNull(output, metadata.getLicenseName(), String.class);
        // The CPU bounds are boxed Integers that may be null, while the connection limit is a
        // primitive that is always present.
        kryo.writeObjectOrNull(output, metadata.getCpuFrom(), Integer.class);
        kryo.writeObjectOrNull(output, metadata.getCpuTo(), Integer.class);
        output.writeInt(metadata.getConnectionLimit());
    }

    @Override
    @NotNull
    public LicenseDetails read(@NotNull final Kryo kryo,
                                    @NotNull final Input input,
                                    @NotNull final Class<LicenseDetails> type) {
        final LicenseType licenseType = LicenseType.values()[input.readInt()];
        final String licenseName = kryo.readObjectOrNull(input, String.class);
        final Integer cpuFrom = kryo.readObjectOrNull(input, Integer.class);
        final Integer cpuTo = kryo.readObjectOrNull(input, Integer.class);
        final int connectionLimit = input.readInt();

        return new LicenseDetails(licenseType, connectionLimit, licenseName, cpuFrom, cpuTo);
    }
}
