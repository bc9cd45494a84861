/*
 * Checked exception that holds only a cause, taking its message from that cause.
 */
package errors;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class WrappedLicenseException extends Exception{

    public WrappedLicenseException(@NotNull final Throwable cause) {
        super(cause);
    }
}
