package app.overload.api;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Told when the overload protection level changes.
 */
public interface OverloadListener {

    void onProtectionLevelChange(@NotNull OverloadLevel level);
}
