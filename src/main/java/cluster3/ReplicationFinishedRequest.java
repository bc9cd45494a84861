/*
 * A stateless cluster request shared through one INSTANCE; the private constructor keeps any other
 * instance from being created.
 */
package cluster3;

public class ReplicationFinishedRequest implements ClusterRequest {

    public static final ReplicationFinishedRequest INSTANCE = new ReplicationFinishedRequest();

    private ReplicationFinishedRequest() {
    }

    @SuppressWarnings("unused")
    @Override
    public String getRequestType() {
        return "ReplicationFinishedRequest";
    }
}
