package controlcenter.model;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import model.LicenseFeature;

/**
 * Subject event that pairs a license feature value with an authenticated flag. Both are fixed at
 * construction, and the feature is stored as given with no null check.
 */
public class SessionAuthenticationState implements ControlCenterSubject {

    @NotNull
    private final LicenseFeature session;
    private final boolean authenticated;

    public SessionAuthenticationState(final @NotNull LicenseFeature session,
                                      final boolean authenticated){
        this.session=session;
        this.authenticated=authenticated;
    }

    public @NotNull LicenseFeature getSession(){
        return session;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
