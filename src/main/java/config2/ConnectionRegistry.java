package config2;

import javax.inject.Singleton;

/**
 * The connection settings that publishes fall back on: the default session expiry and the
 * strategies a full client queue follows.
 */
@Singleton
public class ConnectionRegistry {

    /**
     * The largest session expiry interval MQTT allows (2^32 - 1 seconds), which means the session
     * does not expire.
     */
    public static final long DEFAULT_EXPIRY = 4_294_967_295L;

    public Long getDefaultExpiry() {
        return DEFAULT_EXPIRY;
    }

    /**
     * What a full queue does with a new message: discard the new one, or the oldest queued one.
     */
    public enum ConnectionEntry {
        DISCARD,
        DISCARD_OLDEST
    }
}
