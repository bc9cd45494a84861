package responses;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import exceptions.ErrorResponseException;
import exceptions.FailureException;
import exceptions.RequestDeniedException;
import failures.RequestRejectedException;

/**
 * The status a node answers a cluster request with. The numeric values travel on the wire.
 */
public enum ResponseStatus {
    OK(0),
    FAILED(1),
    NOT_RESPONSIBLE(2),
    DENIED(3);

    private final int value;

    ResponseStatus(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static @NotNull ResponseStatus fromValue(final int value) {
        for (final ResponseStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        throw new IllegalArgumentException("Unknown response status " + value);
    }

    /**
     * The status an exception stands for, or null if it carries none.
     */
    public static @Nullable ResponseStatus fromException(final @Nullable Throwable throwable) {
        if (throwable instanceof RequestDeniedException) {
            return ((RequestDeniedException) throwable).getStatus();
        }
        if (throwable instanceof RequestRejectedException) {
            return NOT_RESPONSIBLE;
        }
        if (throwable instanceof ErrorResponseException) {
            return DENIED;
        }
        if (throwable instanceof FailureException) {
            return FAILED;
        }
        return null;
    }

    /**
     * The exception a request's future fails with when it is answered with this status; null for OK.
     */
    public @Nullable Throwable toException() {
        switch (this) {
            case NOT_RESPONSIBLE:
                return new RequestRejectedException();
            case DENIED:
                return new ErrorResponseException("Request denied");
            case FAILED:
                return new FailureException(0);
            default:
                return null;
        }
    }
}
