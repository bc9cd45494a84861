package app.bytes;

import app.metrics.LicenseType;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Properties;

/**
 * The content of a verified license: the kind of license it names and its properties, which
 * LicenseParser turns into a License.
 */
public class LicenseInformation {

    private final @NotNull LicenseType type;
    private final @NotNull Properties properties;

    public LicenseInformation(final @NotNull LicenseType type, final @NotNull Properties properties) {
        this.type = type;
        this.properties = properties;
    }

    public @NotNull LicenseType getType() {
        return type;
    }

    public @NotNull Properties getProperties() {
        return properties;
    }
}
