/*
 * Immutable pass/fail outcome whose reason text can be checked by callers. The one-argument
 * constructor is only for success, and the shared SUCCESS instance is built with it.
 */
package cluster4;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Result of a check, with a reason string for failed checks
 */
public class CheckResult {

    @NotNull
    public static CheckResult SUCCESS = new CheckResult(true);

    private final boolean success;
    @NotNull
    private final String reason;

    public CheckResult(final boolean success) {
        // Calling this with false throws IllegalArgumentException, because a failed check must use
        // the constructor that takes a reason. A success built here gets an empty reason.
        Preconditions.checkArgument(success, "Reason string must be present if the check fails");
        this.success = success;
        this.reason = "";
    }

    public CheckResult(final boolean success, @NotNull final String reason) {
        Preconditions.checkNotNull(reason, "Reason string must not be null");
        this.success = success;
        this.reason = reason;
    }


    public boolean isSuccess() {
        return success;
    }

    @NotNull
    public String getReason() {
        return reason;
    }
}
