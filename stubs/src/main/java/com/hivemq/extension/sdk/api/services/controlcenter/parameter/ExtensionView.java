/*
 * Stand-in for the extension SDK type ExtensionView (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.controlcenter.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.navigator.View;
import com.vaadin.server.Resource;

/** A view that an extension adds to the control center. */
public interface ExtensionView {

    @Nullable Resource getIcon();

    @NotNull String getTitle();

    @NotNull String getMenuTitle();

    @NotNull String getUrl();

    @NotNull String getSelectedUrl();

    @Nullable String getPermissionId();

    boolean hasMenuEntry();

    @NotNull View getView();

    /** Path of a style sheet on the extension's class path, or null (the default) for none. */
    default @Nullable String getCss() {
        return null;
    }
}
