package controlcenter.model;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class UsernameEntry implements ControlCenterTarget {

    @NotNull
    private final String username;

    /**
     * Target event naming one user. Construction rejects a null username with
     * NullPointerException.
     */
    public UsernameEntry(@NotNull final String username) {
        Preconditions.checkNotNull(username, "An username must never be null");
        this.username = username;
    }

    public @NotNull String getUsername() {
        return username;
    }
}
