/*
 * Fieldless cluster message identified only by its request type. The private constructor leaves
 * INSTANCE as the one object every caller shares.
 */
package dashboard;

import request.ClusterMessage;

public class DashboardAttentionLogGetRequest implements ClusterMessage {

    public static final DashboardAttentionLogGetRequest INSTANCE = new DashboardAttentionLogGetRequest();

    private DashboardAttentionLogGetRequest() {
    }

    @Override
    public String getRequestType() {
        return "DashboardAttentionLogGetRequest";
    }
}
