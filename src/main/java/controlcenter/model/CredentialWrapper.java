package controlcenter.model;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import controlcenter.view.ContentView;

/**
 * Component-bus event carrying a content view, stored as given with no runtime null check.
 */
public class CredentialWrapper implements ControlCenterTarget {

    @NotNull
    private final ContentView credential;

    public CredentialWrapper(@NotNull final ContentView credential) {
        this.credential = credential;
    }

    public @NotNull ContentView getCredential() {
        return credential;
    }
}
