/*
 * Immutable response that holds a status, a body and an int error code, where the two-argument
 * constructor sets the error code to zero. toException returns a FailureException carrying the
 * error code only for a FAILED status on a ClusterStateRequest or one of its subclasses. For every
 * other status or request class it throws a RequestDeniedException instead of returning it.
 */
package responses;

import cluster3.ClusterStateRequest;
import exceptions.FailureException;
import exceptions.RequestDeniedException;
import request.ClusterMessage;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ResponseMessage<T> {

    private final @NotNull ResponseStatus code;
    private final @NotNull T body;
    private final int errorCode;

    public ResponseMessage(final @NotNull ResponseStatus code, final @NotNull T body) {
        this.code = code;
        this.body = body;
        // Zero is the value that FutureResponseCallback reads as no error code.
        this.errorCode = 0;
    }

    public ResponseMessage(final @NotNull ResponseStatus code, final @NotNull T body, final int errorCode) {
        this.code = code;
        this.body = body;
        this.errorCode = errorCode;
    }

    public @NotNull ResponseStatus getCode() {
        return code;
    }

    public @NotNull T getBody() {
        return body;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public static Throwable toException(@NotNull final ClusterMessage request, final int errorCode, @NotNull final ResponseStatus code) {
        // This passes on the request's runtime class, so subclasses are matched by the check
        // below.
        return toException(request.getClass(), errorCode, code);
    }

    public static Throwable toException(@NotNull final Class<? extends ClusterMessage> request, final int errorCode, @NotNull final ResponseStatus code) {
        // isAssignableFrom lets subclasses of ClusterStateRequest qualify as well.
        if (ClusterStateRequest.class.isAssignableFrom(request) && code == ResponseStatus.FAILED) {
            return new FailureException(errorCode);
        }
        throw new RequestDeniedException(code, request.getSimpleName());
    }
}
