/*
 * Fieldless cluster message identified only by its request type. The private constructor makes
 * callers share the single INSTANCE.
 */
package dashboard;

import request.ClusterMessage;

public class DashboardMetricGetRequest implements ClusterMessage {

    public static final DashboardMetricGetRequest INSTANCE = new DashboardMetricGetRequest();

    private DashboardMetricGetRequest() {
    }

    @Override
    public String getRequestType() {
        return "DashboardMetricGetRequest";
    }
}
