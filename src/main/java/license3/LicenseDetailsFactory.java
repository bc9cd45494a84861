/*
 * Builds LicenseDetails from a License plus the connection limit read from a DataDirectory,
 * choosing the LicenseType and constructor from license.getType(). Connection-limited licenses
 * become CLUSTER if they are site licenses and SINGLE otherwise; CPU-limited licenses also get CPU
 * bounds.
 */
package license3;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import storage.DataDirectory;

import model.CpuLicense;
import model.License;

public class LicenseDetailsFactory {

    public static @NotNull LicenseDetails create(
            final @NotNull License license,
            final @NotNull DataDirectory dataDirectory) {

        // Read once up front, so every branch, including TRIAL, records the DataDirectory limit
        // rather than a value from the license.
        final int connectionLimit = dataDirectory.getConnectionLimit();

        switch (license.getType()) {
            case TRIAL:
                return new  LicenseDetails(LicenseType.TRIAL, connectionLimit);
            case CONNECTION_LIMITED:
                if (license.asServerLicense().isSiteLicense()) {

                    return new LicenseDetails(
                            LicenseType.CLUSTER,
                            connectionLimit,
                            license.getName());
                } else {
                    return new LicenseDetails(
                            LicenseType.SINGLE,
                            connectionLimit,
                            license.getName());
                }
            case CPU_LIMITED:
                final CpuLicense cpuLicense = license.asEnterpriseLicense();
                return new LicenseDetails(
                        LicenseType.CPU,
                        connectionLimit,
                        license.getName(),
                        cpuLicense.getCpus(),
                        cpuLicense.getCpusHard());
        }

        // Reached when getType() matches none of the listed cases. A null type would instead throw
        // NullPointerException from the switch itself.
        throw new IllegalArgumentException("Unknown type");
    }
}
