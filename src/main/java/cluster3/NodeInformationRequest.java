/*
 * Pairs a node id with an address string in a cluster message; both are stored as given, with no
 * null annotations or checks, and returned unchanged.
 */
package cluster3;

import request.ClusterMessage;

@SuppressWarnings("unused")
public class NodeInformationRequest implements ClusterMessage {

    private final String nodeId;
    private final String address;

    public NodeInformationRequest(final String nodeId, final String address) {
        this.nodeId = nodeId;
        this.address = address;
    }

    @Override
    public String getRequestType() {
        return "NodeInformationRequest";
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getAddress() {
        return address;
    }
}
