/*
 * Interface for answering a request, with five reply forms that carry a status, a body and an
 * error code, or a subset of these.
 */
package responses;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface ResponseCallback {
    <R> void reply(@NotNull ResponseStatus status, R body, int errorCode);
    <R> void reply(ResponseStatus status, R body);
    void reply(ResponseStatus status);
    <R> void reply(R body);
    void reply();
}
