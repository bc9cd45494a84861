/*
 * Exposes a name together with the wrappable request it carries.
 */
package callback;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import request.WrappableRequest;

public interface TargetedRequest <RQ extends WrappableRequest<RQ>>{

    @NotNull String getName();

    @NotNull RQ getRequest();

}
