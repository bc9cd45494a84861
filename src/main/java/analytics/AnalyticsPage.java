/*
 * Builds an analytics view that fills the BaseView contract with an empty styled content area and
 * fixed id and title strings. buildView takes a root layout from the base class, nests a new
 * vertical layout with the id "hmq-content" inside it, keeps both in fields, and returns the root
 * as an already finished future. getViewLayout returns the inner layout, which is null until
 * buildView has run. Both loading-layout methods build a new layout on every call.
 */
package analytics;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.server.FontAwesome;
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
 * The overview page for the analytics menu
 */
public class AnalyticsPage extends BaseView {

    /**
     * Public static values for the view's name, icon, order and menu style; within this class only
     * NAME is read, by getViewName.
     */
    public static final String NAME = "Analytics";
    public static final Resource ICON = FontAwesome.LINE_CHART;
    public static final int ORDER = 6;
    public static final String MENU_STYLE = "analytics-menu-entry";

    private static final String ID = "Analytics";
    private static final String CAPTION = "Analytics";
    private static final String TITLE_STYLE = "hmq-title";

    /**
     * Set by buildView and replaced on each call.
     */
    private CssLayout rootLayout;

    /**
     * Null before the first buildView call, so getViewLayout returns null until then.
     */
    private VerticalLayout contentLayout;

    @Inject
    AnalyticsPage(final HeaderBar headerBar,
                  final ViewContentLoader contentLoader,
                  final @ControlCenterFrontendExecutor ListeningExecutorService executor) {
        // The executor is only passed on to BaseView; this class submits nothing to it.
        super(headerBar, contentLoader,executor);
    }

    @Override
    public ListenableFuture<Component> buildView() {

        rootLayout = createRootLayout();
        contentLayout = new StyledVerticalLayout();
        contentLayout.setId("hmq-content");
        rootLayout.addComponent(contentLayout);

        // The same ID is also the result of getViewId.
        rootLayout.setId(ID);

        // The view is built on the calling thread, so the future is already complete when it is
        // returned.
        return Futures.immediateFuture(rootLayout);
    }

    @Override
    public String getTitle() {
        return CAPTION;
    }

    @Override
    public String getTitleStyle() {
        return TITLE_STYLE;
    }

    @Override
    public String getViewId() {
        return ID;
    }

    @Override
    public String getViewName() {
        return NAME;
    }

    @Override
    public VerticalLayout getViewLayout() {
        return contentLayout;
    }

    @Override
    public VerticalLayout getOrCreateLoadingLayout() {
        // Nothing is cached: a new layout is built on each call, the same as createLoadingLayout.
        return new StyledVerticalLayout();
    }

    @Override
    public VerticalLayout createLoadingLayout() {
        return new StyledVerticalLayout();
    }
}
