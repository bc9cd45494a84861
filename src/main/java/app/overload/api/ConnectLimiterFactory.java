package app.overload.api;

import app.overload.OverloadProtection;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The overload protection used when supervision is disabled: the level stays NONE and listeners
 * are never called.
 */
public class ConnectLimiterFactory implements OverloadProtection {

    @Override
    public @NotNull OverloadLevel getLevel() {
        return OverloadLevel.NONE;
    }

    @Override
    public void addListener(final @NotNull OverloadListener listener) {
    }

    @Override
    public void updateLevel() {
    }
}
