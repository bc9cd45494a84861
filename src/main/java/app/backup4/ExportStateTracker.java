package app.backup4;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Singleton;

/**
 * Marks this node as locked while it takes part in a restore.
 */
@Singleton
public class ExportStateTracker {

    private final @NotNull AtomicBoolean active = new AtomicBoolean(false);

    public void setActive(final boolean active) {
        this.active.set(active);
    }

    public boolean isActive() {
        return active.get();
    }
}
