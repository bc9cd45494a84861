/*
 * Fieldless cluster message identified only by its request type; callers can share the static
 * INSTANCE.
 */
package license3;

import request.ClusterMessage;

public class LicenseInformationRequest implements ClusterMessage {

    public static final LicenseInformationRequest INSTANCE = new LicenseInformationRequest();

    @Override
    public String getRequestType() {
        return "LicenseInformationRequest";
    }
}
