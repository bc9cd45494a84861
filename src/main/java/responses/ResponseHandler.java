package responses;

import callback.FutureResponseCallback;
import request.ClusterMessage;
import request.RequestExecution;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Completes its future with the answer to a request; a request that times out fails the future.
 *
 * @param <RS> the answer type
 * @param <RQ> the request type
 */
public class ResponseHandler<RS, RQ extends ClusterMessage> extends FutureResponseCallback<RS, RQ> {

    @Override
    public void onTimeout(final @NotNull RequestExecution<RS, RQ> execution) {
        future.setException(new java.util.concurrent.TimeoutException(
                "Request " + execution.getRequest().getRequestType() + " to " + execution.getLabel() + " timed out."));
    }
}
