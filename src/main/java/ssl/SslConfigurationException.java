package ssl;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A TLS setting (keystore, truststore, client authentication) that no SSL context can be built from.
 */
public class SslConfigurationException extends RuntimeException {

    public SslConfigurationException(final @NotNull String message) {
        super(message);
    }

    public SslConfigurationException(final @NotNull String message, final @NotNull Throwable cause) {
        super(message, cause);
    }
}
