package exceptions;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import responses.ResponseStatus;

/**
 * A cluster request that its receiver answered with a status other than success (denied, not
 * responsible, failed). The status tells the cases apart.
 */
public class RequestDeniedException extends RuntimeException {

    private final @NotNull ResponseStatus status;

    public RequestDeniedException(final @NotNull ResponseStatus status, final @NotNull Object request) {
        super("Request " + request + " answered with " + status, null, false, false);
        this.status = status;
    }

    public @NotNull ResponseStatus getStatus() {
        return status;
    }
}
