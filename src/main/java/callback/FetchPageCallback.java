package callback;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.exception.IterationFailedException;

import request.ClusterMessage;
import request.RequestExecution;

/**
 * Completes its future with the page a node returns. A node that is not (any more) in the cluster
 * fails the page with an {@link IterationFailedException}, as its cursor can't be followed; every
 * other failure outcome fails the page as the base class does, and the caller may ask again with
 * the same context.
 */
public class FetchPageCallback<RS, RQ extends ClusterMessage> extends FutureResponseCallback<RS, RQ> {

    @Override
    public void onNoReceiver(@NotNull final RequestExecution<RS, RQ> execution) {
        future.setException(new IterationFailedException("Cursor not valid anymore"));
    }
}
