/*
 * Describes one navigation entry: its icon, texts, URL fragment, the view class to show and a sort
 * position. Items sort by order, ascending. ViewNavigator uses the URL parameter as the view name
 * and the visible flag to choose between the real view and an enterprise-only placeholder.
 */
package app.navigation.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.navigator.View;
import com.vaadin.server.Resource;

import model.LicenseFeature;

/**
 * Raw Comparable: compareTo accepts any object but throws ClassCastException unless it is a
 * NavigationItem.
 */
public class NavigationItem implements Comparable {
    private final Resource icon;
    private final String title;
    private final String urlParameter;
    private final String description;
    private final Class<? extends View> viewClass;
    private final String subtitle;
    private final int order;
    private @Nullable LicenseFeature header;
    private boolean visible;

    public NavigationItem(final Resource icon, final String title, final String urlParameter, final String description, final Class<? extends View> viewClass, final @Nullable String subtitle, final int order) {
        // Only title, urlParameter and viewClass are checked; icon, description and subtitle may
        // be null.
        Preconditions.checkNotNull(title, "A title must not be null");
        Preconditions.checkNotNull(urlParameter, "A urlParameter must not be null");
        Preconditions.checkNotNull(viewClass, "A viewClass must not be null");

        this.order = order;
        this.icon = icon;
        this.title = title;
        this.urlParameter = urlParameter;
        this.description = description;
        this.viewClass = viewClass;
        this.subtitle = subtitle;
        // Every item starts visible; header stays null until setHeader is called.
        this.visible = true;
    }

    public Resource getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getUrlParameter() {
        return urlParameter;
    }

    public String getDescription() {
        return description;
    }

    public Class<? extends View> getViewClass() {
        return viewClass;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public LicenseFeature getHeader() {
        return header;
    }

    public void setHeader(final LicenseFeature header) {
        this.header = header;
    }

    public int compareOrder(final NavigationItem otherItem) {
        // Integer.compare avoids the overflow that subtraction could cause; order 1 against order
        // 3 gives -1, so the first item sorts earlier.
        return Integer.compare(order, otherItem.order);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    @Override
    public int compareTo(final Object other) {
        return compareOrder((NavigationItem) other);
    }

    @VisibleForTesting
    public int getOrder() {
        return order;
    }
}
