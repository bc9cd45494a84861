/*
 * Navigator for the main UI. It turns the registry's menu, submenu and hidden entries and its
 * extension views into view providers, and adds an error provider and a provider for the empty
 * view name. Menu-style entries get their views from the Guice injector on each lookup and show an
 * enterprise-only placeholder when the entry is not visible; extension views are served as fixed
 * instances. A view-change listener posts the outgoing and incoming views on the event bus. After
 * markReloadRequired, it reloads the page once after the next view change, using a flag it shares
 * with the navigator.
 */
package app.core;

import app.controlcenter.ExtensionViewImpl;
import app.dashboard2.AttentionLogView;
import app.navigation.model.NavigationItem;
import app.ui.MainUi;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.inject.Injector;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.navigator.ViewProvider;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.UI;

import controlcenter.model.ComponentEventBus;
import controlcenter.model.CredentialWrapper;
import controlcenter.model.NullableCredentialWrapper;
import controlcenter.view.ContentView;
import controlcenter.view.EnterpriseOnlyView;
import controlcenter.view.ErrorView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Extends {@link Navigator} and adds functionality specific to the Control Center</p>
 */
public class ViewNavigator extends Navigator {

    private static final Logger log = LoggerFactory.getLogger(ViewNavigator.class);

    private final @NotNull Injector injector;
    private final @NotNull ComponentEventBus eventBus;

    /**
     * Taken from the registry once in the constructor; providers are built from these collections
     * only then.
     */
    private final @NotNull List<NavigationItem> views;
    private final @NotNull Map<NavigationItem, List<NavigationItem>> subViews;
    private final @NotNull List<NavigationItem> topLevelViews;
    private final @NotNull List<ExtensionViewImpl> routes;
    private final @NotNull Map<ExtensionViewImpl, List<ExtensionViewImpl>> subRoutes;

    private final @NotNull List<ViewProvider> providers;
    private @Nullable ViewProvider errorProvider;
    /**
     * Shared with ViewChangeHandler: set by markReloadRequired and consumed after the next view
     * change.
     */
    private final AtomicBoolean reloadPending = new AtomicBoolean(false);

    public ViewNavigator(final @NotNull MainUi ui, final @NotNull ComponentContainer display, final @NotNull Injector injector, final @NotNull ComponentEventBus eventBus, final @NotNull ViewRegistry viewRegistry) {
        super(ui, display);
        this.injector = injector;
        this.eventBus = eventBus;

        this.views = viewRegistry.getMenuEntries();
        this.topLevelViews = viewRegistry.getHiddenEntries();
        this.subViews = viewRegistry.getSubMenuEntries();
        this.routes = viewRegistry.getExtensionViews();
        this.subRoutes = viewRegistry.getExtensionViewMap();

        this.providers = new ArrayList<>();

        // The listener is registered before any provider; registerProviders relies on the view
        // collections assigned above.
        registerViewChangeListener();
        registerProviders();
    }

    private void registerViewChangeListener() {
        addViewChangeListener(new ViewChangeHandler(eventBus, reloadPending));
    }

    private void registerProviders() {
        // Collection order: menu entries, submenu parents and then their children, hidden entries,
        // extension views, extension parents with their children, and finally the empty-name
        // provider; the error provider is set separately.
        addViewProviders(views);
        addViewProviders(Lists.newArrayList(subViews.keySet()));
        for (final List<NavigationItem> subViews : subViews.values()) {
            addViewProviders(subViews);
        }

        addViewProviders(topLevelViews);

        addRouteProviders(routes);
        for (final Map.Entry<ExtensionViewImpl, List<ExtensionViewImpl>> entry : subRoutes.entrySet()) {
            addRouteProviders(Lists.newArrayList(entry.getKey()));
            addRouteProviders(entry.getValue());
        }
        registerErrorProvider();
        registerNotFoundProvider();

        // Providers are handed to the Navigator only once the list is complete, in the order they
        // were collected.
        for (final ViewProvider provider : providers) {
            this.addProvider(provider);
        }
    }

    private void registerErrorProvider() {
        this.errorProvider = new ErrorViewProvider(injector);
        this.setErrorProvider(errorProvider);
    }

    private void registerNotFoundProvider() {
        // The view passed to the superclass is created when the navigator is built, but getView
        // below asks the injector again on each lookup.
        final Navigator.StaticViewProvider notFoundView = new Navigator.StaticViewProvider("", injector.getInstance(AttentionLogView.class)) {
            @Override
            public @Nullable View getView(final String viewName) {
                View returnedView = null;
                // Only the empty view name yields the attention log view; any other name gives
                // null.
                if (viewName.isEmpty()) {
                    returnedView = injector.getInstance(AttentionLogView.class);
                }
                return returnedView;
            }
        };
        providers.add(notFoundView);
    }

    private void addViewProviders(final List<NavigationItem> views) {
        for (final NavigationItem item : views) {
            final Class<? extends View> viewClass = item.getViewClass();
            final Navigator.ClassBasedViewProvider e = new Navigator.ClassBasedViewProvider(item.getUrlParameter(), viewClass) {

                @Override
                public @Nullable View getView(final @NotNull String viewName) {
                    View view = null;
                    try {
                        // Checked before the name, so an item that is not visible yields the
                        // enterprise-only view for every lookup that reaches this provider.
                        if (!item.isVisible()) {
                            return injector.getInstance(EnterpriseOnlyView.class);
                        }
                        if (item.getUrlParameter().equals(viewName)) {
                            // Each matching lookup asks the injector for the view class; a failure
                            // is logged as a warning and null is returned instead of throwing.
                            view = injector.getInstance(viewClass);
                        }
                    } catch (final Exception e) {
                        log.warn("Could not get instance of view: " + viewName, e);
                    }
                    return view;
                }
            };
            providers.add(e);
        }
    }

    private void addRouteProviders(final Iterable<ExtensionViewImpl> views) {
        for (final ExtensionViewImpl extensionView : views) {
            // Extension views are registered as fixed instances, so every navigation to the URL
            // shows the same view object.
            final StaticViewProvider provider = new StaticViewProvider(extensionView.getUrl(), extensionView.getView());
            this.providers.add(provider);
        }
    }

    public void markReloadRequired() {
        // Only sets the flag; the reload happens in afterViewChange of the next view change, not
        // immediately.
        reloadPending.set(true);
    }


    @VisibleForTesting
    @NotNull
    List<ViewProvider> getProviders() {
        return providers;
    }


    @VisibleForTesting
    @Nullable
    ViewProvider getErrorProvider() {
        return errorProvider;
    }

    static class ErrorViewProvider implements ViewProvider {

        private final @NotNull Injector injector;

        ErrorViewProvider(final @NotNull Injector injector) {
            this.injector = injector;
        }

        @Override
        public @NotNull String getViewName(final @NotNull String viewAndParameters) {
            // Every input maps to the name "Error", so this provider answers with ErrorView
            // whenever the Navigator consults it.
            return "Error";
        }

        @Override
        public @NotNull View getView(final @NotNull String viewName) {
            return injector.getInstance(ErrorView.class);
        }
    }

    static class ViewChangeHandler implements ViewChangeListener {

        private final @NotNull ComponentEventBus eventBus;
        private final @NotNull AtomicBoolean reloadPending;

        ViewChangeHandler(final @NotNull ComponentEventBus eventBus, final @NotNull AtomicBoolean reloadPending) {
            this.eventBus = eventBus;
            this.reloadPending = reloadPending;
        }

        @Override
        public boolean beforeViewChange(final @NotNull ViewChangeEvent event) {
            if (event.getOldView() != null) {
                // Assumes the old and new views are ContentView instances; the casts throw
                // ClassCastException for any other view.
                eventBus.postEvent(new CredentialWrapper((ContentView) event.getOldView()));
            }
            // Always true, so no view change is vetoed here.
            return true;
        }

        @Override
        public void afterViewChange(final ViewChangeEvent event) {
            if (event.getNewView() != null) {
                eventBus.postEvent(new NullableCredentialWrapper((ContentView) event.getNewView()));
            }

            // getAndSet clears the flag atomically, so one markReloadRequired call causes at most
            // one reload even when view changes race.
            if (reloadPending.getAndSet(false)) {
                final UI ui = event.getNavigator().getUI();
                // If the UI or its session is gone, the flag is already cleared and no reload
                // follows.
                if (ui == null) {
                    return;
                }
                final VaadinSession session = ui.getSession();
                if (session == null) {
                    return;
                }
                session.lock();
                try {
                    ui.getPage().reload();
                } finally {
                    session.unlock();
                }
            }
        }
    }
}
