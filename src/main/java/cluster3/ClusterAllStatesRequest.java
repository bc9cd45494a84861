/*
 * A stateless cluster request shared through one INSTANCE, since the private constructor blocks
 * any other instance.
 */
package cluster3;

public class ClusterAllStatesRequest implements ClusterRequest {

    public static final ClusterAllStatesRequest INSTANCE = new ClusterAllStatesRequest();

    private ClusterAllStatesRequest() {
    }

    @SuppressWarnings("unused")
    @Override
    public String getRequestType() {
        // The type string orders its words differently from the class name, so matching must use
        // this exact text.
        return "AllClusterStatesRequest";
    }
}
