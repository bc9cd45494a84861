/*
 * A cluster message with no fields, typed BrabeVexMetricGetRequest. Because it holds no state, the
 * shared INSTANCE serves every send.
 */
package brabevex;

import request.ClusterMessage;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class BrabeVexMetricGetRequest implements ClusterMessage {

    public static final @NotNull BrabeVexMetricGetRequest INSTANCE = new BrabeVexMetricGetRequest();

    @Override
    public String getRequestType() {
        return "BrabeVexMetricGetRequest";
    }
}
