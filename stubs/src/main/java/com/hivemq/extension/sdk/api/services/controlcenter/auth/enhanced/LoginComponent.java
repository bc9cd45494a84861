/*
 * Stand-in for the extension SDK type LoginComponent (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.ui.Component;

/** A Vaadin component that an extension shows on the control center login page. */
public interface LoginComponent {

    @NotNull Component getComponent(@NotNull LoginComponentInput input, @NotNull AsyncLoginComponentOutput output);

    @Nullable String getCss();
}
