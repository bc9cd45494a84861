package app.overload.api;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.RejectedExecutionException;

/**
 * Gives the current overload protection level and tells listeners when it changes.
 */
public interface OverloadLevelProvider {

    /**
     * The failure of work that is refused while the node is overloaded.
     */
    @NotNull RejectedExecutionException OVERLOAD_EXCEPTION =
            new RejectedExecutionException("The request was refused because the node is overloaded.");

    @NotNull OverloadLevel getLevel();

    void addListener(@NotNull OverloadListener listener);

    /**
     * Computes the level anew.
     */
    void updateLevel();

    /**
     * True at the critical level, when work that can wait is refused.
     */
    default boolean isOverloaded() {
        return getLevel() == OverloadLevel.CRITICAL;
    }
}
