/*
 * A cluster message with no fields, typed BrabeVexMetricClearRequest, and INSTANCE can be shared
 * freely.
 */
package brabevex;

import request.ClusterMessage;

public class BrabeVexMetricClearRequest implements ClusterMessage {

    public static final BrabeVexMetricClearRequest INSTANCE = new BrabeVexMetricClearRequest();

    @Override
    public String getRequestType() {
        return "BrabeVexMetricClearRequest";
    }
}
