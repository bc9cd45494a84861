/*
 * A cluster message with no fields, typed BrabeVexMetricMapsGetRequest, and its INSTANCE can be
 * reused everywhere.
 */
package brabevex;

import request.ClusterMessage;

public class BrabeVexMetricMapsGetRequest implements ClusterMessage {

    public static final BrabeVexMetricMapsGetRequest INSTANCE = new BrabeVexMetricMapsGetRequest();

    @Override
    public String getRequestType() {
        return "BrabeVexMetricMapsGetRequest";
    }
}
