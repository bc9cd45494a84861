/*
 * Immutable holder of license facts: it always has a LicenseType and a connection limit, plus an
 * optional name and CPU range. Three constructors take growing amounts of data, and each one sets
 * every field, filling what it lacks with null. As a result, the getters for the optional parts
 * can return null.
 */
package license3;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class LicenseDetails {

    private final @NotNull LicenseType licenseType;

    private final @Nullable String licenseName;

    /**
     * Kept as a boxed Integer marked NotNull; each constructor takes it as a required argument.
     */
    private final @NotNull Integer connectionLimit;

    /**
     * cpuFrom and cpuTo are set only by the five-argument constructor. LicenseDetailsFactory fills
     * cpuFrom from a CPU license's getCpus and cpuTo from its getCpusHard.
     */
    private final @Nullable Integer cpuFrom;

    private final @Nullable Integer cpuTo;

    public LicenseDetails(
            final @NotNull LicenseType licenseType,
            final @NotNull Integer connectionLimit) {
        this.licenseType = licenseType;
        this.connectionLimit = connectionLimit;
        licenseName = null;
        cpuFrom = null;
        cpuTo = null;
    }

    public LicenseDetails(
            final @NotNull LicenseType licenseType,
            final @NotNull Integer connectionLimit,
            final @Nullable String licenseName) {
        this.licenseType = licenseType;
        this.connectionLimit = connectionLimit;
        this.licenseName = licenseName;
        cpuFrom = null;
        cpuTo = null;
    }

    public LicenseDetails(
            final @NotNull LicenseType licenseType,
            final @NotNull Integer connectionLimit,
            final @Nullable String licenseName,
            final @Nullable Integer cpuFrom,
            final @Nullable Integer cpuTo) {
        this.licenseType = licenseType;
        this.licenseName = licenseName;
        this.connectionLimit = connectionLimit;
        this.cpuFrom = cpuFrom;
        this.cpuTo = cpuTo;
    }

    public @NotNull LicenseType getLicenseType() {
        return licenseType;
    }

    public @Nullable String getLicenseName() {
        return licenseName;
    }

    public @NotNull Integer getConnectionLimit() {
        return connectionLimit;
    }

    public @Nullable Integer getCpuFrom() {
        return cpuFrom;
    }

    public @Nullable Integer getCpuTo() {
        return cpuTo;
    }
}
