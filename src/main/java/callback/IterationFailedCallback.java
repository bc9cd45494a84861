package callback;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.exception.IterationFailedException;

import request.NamedRequest;
import request.RequestExecution;

/**
 * A special {@link FutureResponseCallback} for iterations which fails with an
 * {@link IterationFailedException} when the request times out.
 */
public class IterationFailedCallback<RS, RQ extends NamedRequest> extends FutureResponseCallback<RS, RQ> {

    /**
     * A timeout fails the future with IterationFailedException instead of retrying; all other
     * outcomes use the inherited handlers.
     */
    @Override
    public void onTimeout(@NotNull final RequestExecution<RS, RQ> execution) {
        future.setException(new IterationFailedException("Cluster topology changed during iteration"));
    }
}
