package request;

import callback.TargetedRequest;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A request that can describe itself by a {@link TargetedRequest}.
 */
public interface WrappableRequest<RQ extends WrappableRequest<RQ>> extends ClusterMessage {
    /**
     * A request wrapper that has been prepared with the type of this request.
     */
    @NotNull
    TargetedRequest<RQ> getRequestWrapper();
}
