package controlcenter.model;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.Page;

/**
 * Browser window resize event, built from a page and its new width and height, that can be posted
 * on the component bus.
 */
public class ResizedWindowEvent extends Page.BrowserWindowResizeEvent implements ControlCenterTarget {
    public ResizedWindowEvent(@NotNull final Page source, final int width, final int height) {
        super(source, width, height);
    }
}
