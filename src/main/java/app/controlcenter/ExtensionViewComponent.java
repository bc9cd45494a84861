/*
 * Shows an extension's Vaadin view inside the control center's page frame, using the settings
 * cached by ExtensionViewImpl. Each call into the extension's view (enter, beforeLeave,
 * getViewComponent) runs with the thread's context class loader set to that view's loader and
 * restored afterwards. buildView runs on the executor, off the UI thread, so it locks the Vaadin
 * session around each UI change. It checks the view's permission before it adds the extension
 * component.
 */
package app.controlcenter;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewBeforeLeaveEvent;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.navigator.ViewLeaveAction;
import com.vaadin.server.Resource;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import app.core.ViewContentLoader;
import app.widget.HeaderBar;
import auth.PermissionChecks;
import layouts.StyledVerticalLayout;
import controlcenter.view.BaseView;
import uiscope.SessionRegistry;

@SuppressWarnings("serial")
public class ExtensionViewComponent extends BaseView {

    /**
     * Leave action that does nothing; detach hands it to the wrapped view, so calling navigate on
     * that leave event has no effect.
     */
    private static final ViewLeaveAction noOpLeaveAction = () -> {
    };

    @NotNull
    private final ExtensionViewImpl viewConfig;
    @NotNull
    private final View view;
    @NotNull
    private final ListeningExecutorService executor;
    @Nullable
    private final Resource styleResource;

    @NotNull
    private final StyledVerticalLayout layout;

    @NotNull
    private final ControlCenterService controlCenter;


    ExtensionViewComponent(final @NotNull ViewContentLoader viewContentLoader,
                           final @NotNull ExtensionViewImpl viewConfig,
                           final @NotNull View view,
                           final @NotNull ListeningExecutorService executor,
                           final @Nullable Resource styleResource,
                           final @NotNull ControlCenterService controlCenter,
                           final @NotNull SessionRegistry sessionRegistry) {
        super(new HeaderBar(sessionRegistry), viewContentLoader, executor);

        this.viewConfig = viewConfig;
        this.view = view;
        this.executor = executor;
        this.styleResource = styleResource;
        this.controlCenter = controlCenter;
        // One layout is made per component and reused by every buildView call.
        this.layout = new StyledVerticalLayout();
    }

    @Override
    public void enter(final @Nullable ViewChangeListener.ViewChangeEvent event) {
        // The extension view's own class loader must be the context loader while its code runs;
        // the finally block restores the previous loader even if enter throws.
        final ClassLoader prev = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(view.getClass().getClassLoader());
            view.enter(event);
        } finally {
            Thread.currentThread().setContextClassLoader(prev);
        }
        // The base view is entered only after the wrapped view has handled the event.
        super.enter(event);
    }

    @Override
    public void detach() {
        final ClassLoader prev = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(view.getClass().getClassLoader());
            // Lets the wrapped view run its leave logic whenever this component is detached,
            // through the no-op leave action.
            view.beforeLeave(new ViewBeforeLeaveEvent(getUI().getNavigator(), noOpLeaveAction));
        } finally {
            Thread.currentThread().setContextClassLoader(prev);
        }
        super.detach();
    }

    @NotNull
    @Override
    public ListenableFuture<Component> buildView() {
        // Runs on the executor thread, not the UI thread, so every UI change below takes the
        // session lock.
        return executor.submit(() -> {
            final UI ui = getUI();
            // If the component is not attached to a UI yet, the layout is reset without a lock.
            final VaadinSession uiSession = ui != null ? ui.getSession() : null;
            if (uiSession != null) {
                uiSession.lock();
            }
            try {
                // Clears what an earlier build added, so repeated builds do not stack the
                // extension component twice.
                layout.removeAllComponents();
                layout.setSizeFull();
                layout.setVisible(true);
                layout.setSpacing(true);
            } finally {
                if (uiSession != null) {
                    uiSession.unlock();
                }
            }

            // A view without a permission id is shown to everyone; otherwise the current user must
            // hold that permission.
            final String permissionId = viewConfig.getPermissionId();
            if (permissionId != null) {
                if (!PermissionChecks.hasPermission(controlCenter, getUsername(ui), permissionId)) {
                    final VaadinSession session = ui.getSession();
                    session.lock();
                    try {
                        // On a failed check the user is sent to the "Error" view, and the emptied
                        // layout is returned instead of the root layout.
                        ui.getNavigator().navigateTo("Error");
                        return layout;
                    } finally {
                        session.unlock();
                    }
                }
            }

            // The stylesheet is added to the page only when the view has a CSS resource and the
            // component has a UI with a session.
            if (ui != null && styleResource != null) {
                final VaadinSession session = ui.getSession();
                if (session != null) {
                    session.lock();
                    try {
                        ui.getPage().getStyles().add(styleResource);
                    } finally {
                        session.unlock();
                    }
                }
            }

            final ClassLoader prev = Thread.currentThread().getContextClassLoader();
            try {
                // Builds the extension's component under its own class loader, as in enter.
                Thread.currentThread().setContextClassLoader(view.getClass().getClassLoader());
                layout.addComponent(view.getViewComponent());
            } finally {
                Thread.currentThread().setContextClassLoader(prev);
            }

            final CssLayout rootLayout = createRootLayout();
            rootLayout.addStyleName("hmq-no-styles");
            rootLayout.addComponent(layout);

            // The root layout's id is the view's url, the same value getViewId returns.
            rootLayout.setId(viewConfig.getUrl());

            return rootLayout;
        });
    }


    @NotNull
    @Override
    public String getTitle() {
        return viewConfig.getTitle();
    }

    @NotNull
    @Override
    public String getDisplayTitle() {
        return viewConfig.getMenuTitle();
    }


    @NotNull
    @Override
    public String getTitleStyle() {
        // Returns the view title itself as the style value.
        return viewConfig.getTitle();
    }

    @NotNull
    @Override
    public String getViewId() {
        return viewConfig.getUrl();
    }

    @NotNull
    @Override
    public String getViewName() {
        // The view name is the selected url, while the view id is the plain url.
        return viewConfig.getSelectedUrl();
    }

    @NotNull
    @Override
    public VerticalLayout getViewLayout() {
        return layout;
    }

    @NotNull
    @Override
    public VerticalLayout createLoadingLayout() {
        // Each call gives a new hidden layout, so the loading state shows nothing.
        final StyledVerticalLayout loadingLayout = new StyledVerticalLayout();
        loadingLayout.setVisible(false);
        return loadingLayout;
    }

    @NotNull
    @Override
    public VerticalLayout getOrCreateLoadingLayout() {
        // Builds a new hidden layout on every call rather than caching one.
        final StyledVerticalLayout loadingLayout = new StyledVerticalLayout();
        loadingLayout.setVisible(false);
        return loadingLayout;
    }
}
