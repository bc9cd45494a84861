/*
 * ClusterRequest that carries one LicenseDetails value under the request type
 * JoinLicenseCheckRequest; unlike LicenseCheckRequest, it holds no LicenseCheckReason.
 */
package license3;

import cluster3.ClusterRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class JoinLicenseCheckRequest implements ClusterRequest {

    private final @NotNull LicenseDetails license;

    public JoinLicenseCheckRequest(final @NotNull LicenseDetails license) {
        this.license = license;
    }

    @Override
    public @NotNull String getRequestType() {
        return "JoinLicenseCheckRequest";
    }

    public @NotNull LicenseDetails getLicense() {
        return license;
    }
}
