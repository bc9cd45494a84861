/*
 * Cluster message carrying one supervision id, fixed at construction, under a request type string
 * equal to the class's simple name.
 */
package app.supervision;

import request.ClusterMessage;

public class SupervisionBroadcastRequest implements ClusterMessage {

    private final int supervisionId;

    public SupervisionBroadcastRequest(int supervisionId) {
        this.supervisionId = supervisionId;
    }

    @Override
    public String getRequestType() {
        return "SupervisionBroadcastRequest";
    }

    public int getSupervisionId() {
        return supervisionId;
    }

}
