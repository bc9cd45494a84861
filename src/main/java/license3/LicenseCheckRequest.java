/*
 * Cluster message of type LicenseCheckRequest that pairs a LicenseDetails value with a
 * LicenseCheckReason. Both are set once in the constructor.
 */
package license3;

import app.license2.LicenseCheckReason;

import request.ClusterMessage;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class LicenseCheckRequest implements ClusterMessage {

    private final @NotNull LicenseDetails license;

    /**
     * Holds the LicenseCheckReason, although the field and its getter are named context.
     */
    private final @NotNull LicenseCheckReason context;

    public LicenseCheckRequest(
            final @NotNull LicenseDetails license,
            final @NotNull LicenseCheckReason context) {
        this.license = license;
        this.context = context;
    }

    @Override
    public @NotNull String getRequestType() {
        return "LicenseCheckRequest";
    }

    public @NotNull LicenseDetails getLicense() {
        return license;
    }

    public @NotNull LicenseCheckReason getContext() {
        return context;
    }
}
