/*
 * Builds a static subscriptions page synchronously. buildView creates the root layout with one
 * empty content area inside it and returns it as an already completed future. The other methods
 * return fixed title, style and identifier strings, or fresh layouts.
 */
package app.ui.subscription;

import app.widget.HeaderBar;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.VerticalLayout;

import controlcenter.ControlCenterFrontendExecutor;
import layouts.StyledVerticalLayout;
import app.core.ViewContentLoader;
import app.ui.resources.ImageResources;
import controlcenter.view.BaseView;

import javax.inject.Inject;

/** The view that shows the subscriptions. */
public class SubscriptionsView extends BaseView {

    /** The title of this view. Displayed in the menu tree and on view page. */
    public static final String TITLE = "Subscriptions";

    /** The icon for this menu item. */
    public static final Resource ICON = ImageResources.subscriptionsMenuIcon;

    /** The position of this menu item in the menu tree. */
    public static final int POSITION = 2;

    /** The menu item id for this view. */
    public static final String MENU_ENTRY_ID = "subscriptions-menu-entry";

    private static final String TITLE_TEXT = "Subscriptions";
    private static final String VIEW_NAME = "Subscriptions";
    private static final String HEADER_STYLE = "hmq-title";

    /**
     * Both layouts stay null until buildView runs, so getViewLayout returns null before that.
     */
    private CssLayout contentLayout;
    private VerticalLayout contentArea;

    @Inject
    SubscriptionsView(@NotNull final HeaderBar headerBar,
                      @NotNull final ViewContentLoader contentLoader,
                      @ControlCenterFrontendExecutor @NotNull final ListeningExecutorService frontendService) {
        super(headerBar, contentLoader, frontendService);
    }

    @NotNull
    @Override
    public ListenableFuture<Component> buildView() {
        // Runs on the caller's thread, and calling it again replaces both layouts with new ones.
        contentLayout = createRootLayout();
        contentArea = new StyledVerticalLayout();
        contentArea.setId("hmq-content");

        contentLayout.addComponent(contentArea);
        contentLayout.setId(VIEW_NAME);

        // The future is already complete, so callbacks attached to it run at once.
        return Futures.immediateFuture(contentLayout);
    }

    @NotNull
    @Override
    public String getTitle() {
        return TITLE;
    }

    @NotNull
    @Override
    public String getTitleStyle() {
        return HEADER_STYLE;
    }

    @NotNull
    @Override
    public String getViewId() {
        // The same constant serves as both the view id and the view name.
        return VIEW_NAME;
    }

    @NotNull
    @Override
    public String getViewName() {
        return VIEW_NAME;
    }

    @Override
    public VerticalLayout getViewLayout() {
        return contentArea;
    }

    /**
     * Returns a new empty layout on every call instead of caching one, so two calls never return
     * the same instance.
     */
    @Override
    public VerticalLayout getOrCreateLoadingLayout() {
        return new StyledVerticalLayout();
    }

    @Override
    public VerticalLayout createLoadingLayout() {
        return new StyledVerticalLayout();
    }
}
