package config2;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Singleton;

/**
 * Whether the control center writes its audit log. It is on until the configuration turns it off.
 */
@Singleton
public class AuditSettings {

    private final AtomicBoolean enabled = new AtomicBoolean(true);

    public boolean isEnabled() {
        return enabled.get();
    }

    public void setEnabled(final boolean enabled) {
        this.enabled.set(enabled);
    }
}
