/*
 * Mirrors OfflineClientInformationRequest with a different type string, carrying one unchecked
 * integer info type.
 */
package session.request;

import request.ClusterMessage;

public class OnlineClientInformationRequest implements ClusterMessage {

    private final int infoType;

    public OnlineClientInformationRequest(final int infoType) {
        this.infoType = infoType;
    }

    public int getInfoType() {
        return infoType;
    }

    @Override
    public String getRequestType() {
        return "OnlineClientInformationRequest";
    }

}
