/*
 * Keeps the REST API settings in thread-safe containers, so the enabled flag and the listener list
 * can be read and changed from different threads without explicit locking.
 */
package rest.config;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@ThreadSafe
public class RestApiConfigImpl implements RestApiConfig {

    private static final Logger LOG = LoggerFactory.getLogger(RestApiConfigImpl.class);

    /**
     * The flag starts as true, so the API stays on until setEnabled(false) is called.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(true);
    /**
     * Copy-on-write lets getListeners copy the list while other threads keep adding to it.
     */
    private final List<ListenerConfig> listeners = new CopyOnWriteArrayList<>();

    @Override
    public boolean isEnabled() {
        return enabled.get();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        LOG.debug("Setting HiveMQ REST API enabled to {} ",enabled);
        this.enabled.set(enabled);
    }

    @Override
    public @NotNull ImmutableList<ListenerConfig> getListeners() {
        // The result is a snapshot: listeners added later do not appear in it, and callers cannot
        // change the stored list through it.
        return ImmutableList.copyOf(listeners);
    }

    @Override
    public void addListener(final @NotNull ListenerConfig listener) {
        // Null is rejected with a NullPointerException; duplicates are not checked, so adding the
        // same listener twice stores it twice.
        Preconditions.checkNotNull(listener, "Listener must not be null");
        LOG.debug("Adding Http-Listener to HiveMQ REST API Config");
        listeners.add(listener);
    }
}
