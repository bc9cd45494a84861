package app.connect.dynamic;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConfigReader;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether throttling follows the overload level (on when supervision is enabled).
 */
@Singleton
public class DynamicThrottleSwitch {

    private final boolean enabled;

    @Inject
    public DynamicThrottleSwitch(final @NotNull ConfigReader configReader) {
        this.enabled = configReader.getBoolean("supervision.enabled");
    }

    public boolean isEnabled() {
        return enabled;
    }
}
