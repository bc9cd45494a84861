/*
 * Builds an admin view that fills the BaseView contract with an empty styled content area and
 * fixed id and title strings. buildView asks the base class for a root layout, nests a new
 * vertical layout with the id "hmq-content" inside it, and hands back the root as an already
 * finished future, so this class never submits work to the executor itself. The content field is
 * set only by buildView, so getViewLayout returns null until that call has run. The public
 * constants are static and can be read without building the view.
 */
package admin;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Resource;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.VerticalLayout;

import controlcenter.ControlCenterFrontendExecutor;
import controlcenter.view.BaseView;

import app.core.ViewContentLoader;
import app.widget.HeaderBar;
import layouts.StyledVerticalLayout;

import javax.inject.Inject;

/**
 * The overview page for the admin menu
 */
public class AdminPage extends BaseView {

    /**
     * Public static values for the view's name, icon, menu style and order; within this class only
     * NAME is read, by getViewName.
     */
    public static final String NAME = "Admin";
    public static final Resource ICON = VaadinIcons.USER;
    public static final String MENU_STYLE = "admin-menu-entry";
    public static final int ORDER = 8;

    /**
     * The same value is both the root layout's component id and the result of getViewId.
     */
    private static final String ID = "Admin";
    private static final String CAPTION = "Admin";
    private static final String TITLE_STYLE = "hmq-title";

    /**
     * Null until buildView runs; each later call to buildView replaces it with a new layout.
     */
    @Nullable
    private VerticalLayout content;

    @Inject
    AdminPage(
            final @NotNull HeaderBar headerBar,
            final @NotNull ViewContentLoader contentLoader,
            final @ControlCenterFrontendExecutor @NotNull ListeningExecutorService executor) {
        // The executor is only passed on to BaseView.
        super(headerBar, contentLoader, executor);
    }

    @Override
    public @NotNull ListenableFuture<Component> buildView() {

        final CssLayout rootLayout = createRootLayout();
        content = new StyledVerticalLayout();
        content.setId("hmq-content");

        rootLayout.addComponent(content);
        rootLayout.setId(ID);

        // The whole view is built on the calling thread, so the returned future is already
        // complete.
        return Futures.immediateFuture(rootLayout);
    }

    @Override
    public @NotNull String getTitle() {
        return CAPTION;
    }

    @Override
    public @NotNull String getTitleStyle() {
        return TITLE_STYLE;
    }

    @Override
    public @NotNull String getViewId() {
        return ID;
    }

    @Override
    public @NotNull String getViewName() {
        return NAME;
    }

    @Override
    public @Nullable VerticalLayout getViewLayout() {
        // Returns the inner content layout rather than the root, and null if buildView has not run
        // yet.
        return content;
    }

    @Override
    public @NotNull VerticalLayout createLoadingLayout() {
        return new StyledVerticalLayout();
    }

    @Override
    public @NotNull VerticalLayout getOrCreateLoadingLayout() {
        // Builds a new layout on every call, the same as createLoadingLayout; no instance is kept
        // between calls.
        return new StyledVerticalLayout();
    }
}
