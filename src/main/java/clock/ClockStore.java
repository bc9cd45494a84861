package clock;

import client.ClientRef;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Singleton;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Compares vector clocks for the replicated stores, and keeps the clocks of removed entries so
 * that an older replica does not bring them back, until the cleanup task drops them.
 */
@Singleton
public class ClockStore {

    private final @NotNull Map<String, ClientRef> removedClocks = new ConcurrentHashMap<>();

    /** True when the first clock happened strictly before the second. */
    public boolean isBefore(final @NotNull ClientRef first, final @NotNull ClientRef second) {
        return first.isBefore(second);
    }

    public void removeClock(final @NotNull String key) {
        removedClocks.remove(key);
    }
}
