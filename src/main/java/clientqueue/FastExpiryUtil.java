package clientqueue;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConfigContext;

/**
 * Whether queued messages are expired by their expiry time ("fast expiry") rather than only when
 * they are read.
 */
public final class FastExpiryUtil {

    private FastExpiryUtil() {
    }

    public static boolean isFastExpiryEnabled(final @NotNull ConfigContext config) {
        return config.getConfigReader().getBoolean("message-expiry.fast.enabled");
    }
}
