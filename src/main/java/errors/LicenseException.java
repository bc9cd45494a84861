package errors;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Signals an exception during the parsing of license information
 * 
 */
public class LicenseException extends Exception {

    /**
     * The parser uses this form for an unsupported type and the two-argument form for missing
     * required values.
     */
    public LicenseException(@NotNull final String message) {
        super(message);
    }

    public LicenseException(@NotNull final String message, @NotNull final Throwable cause) {
        super(message, cause);
    }
}
