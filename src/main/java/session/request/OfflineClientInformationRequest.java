/*
 * A cluster message carrying one integer info type under a fixed type name; the integer is stored
 * without any range check.
 */
package session.request;

import request.ClusterMessage;

public class OfflineClientInformationRequest implements ClusterMessage {

    private final int infoType;

    public OfflineClientInformationRequest(final int infoType) {
        this.infoType = infoType;
    }

    public int getInfoType() {
        return infoType;
    }

    @Override
    public String getRequestType() {
        return "OfflineClientInformationRequest";
    }

}
