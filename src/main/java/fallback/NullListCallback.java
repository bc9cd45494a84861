/*
 * Fallback for a dashboard attention-log request: handle completes the future with a null List and
 * ignores the execution entirely.
 */
package fallback;

import java.util.List;

import dashboard.DashboardAttentionLogGetRequest;

import request.RequestExecution;

import callback.FutureResponseCallback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class NullListCallback extends FutureResponseCallback<List, DashboardAttentionLogGetRequest> {

    @Override
    public void handle(@NotNull RequestExecution<List, DashboardAttentionLogGetRequest> execution) {
        future.set(null);
    }
}
