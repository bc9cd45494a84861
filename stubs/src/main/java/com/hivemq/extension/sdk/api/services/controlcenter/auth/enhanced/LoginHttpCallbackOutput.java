/*
 * Stand-in for the extension SDK type LoginHttpCallbackOutput (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ModifiableControlCenterPermissions;
import java.net.URL;

/** Where a {@code LoginHttpCallback} decides the login. */
public interface LoginHttpCallbackOutput {

    void authenticateSuccessfully(@NotNull String username);

    void failAuthentication();

    void failAuthentication(@Nullable String reason);

    void redirectUser(@NotNull URL url, @NotNull String callbackPath, @NotNull LoginHttpCallback callback);

    @NotNull ModifiableControlCenterPermissions getUserPermissions();
}
