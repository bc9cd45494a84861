/*
 * Shows a placeholder loading layout when a view is entered, then swaps in the real content once
 * the injected loader's future completes. enter captures the UI before the asynchronous load
 * starts. The callback runs on the shared executor, off the request thread, so it takes the Vaadin
 * session lock before replacing the composition root and pushing. Subclasses supply the loading
 * and root layouts through the ContentView methods. getUsername gives code running on the executor
 * locked access to the session's username attribute.
 */
package controlcenter.view;

import app.widget.HeaderBar;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import app.core.ViewContentLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseView extends CustomComponent implements ContentView {


    private static final Logger LOG = LoggerFactory.getLogger(BaseView.class);

    /**
     * Passed unchanged to the content loader on each enter.
     */
    @NotNull
    private final HeaderBar sessionData;
    @NotNull
    private final ViewContentLoader contentLoader;
    /**
     * Runs the load callback and is also returned by getExecutor, so views and their loader share
     * one pool.
     */
    @NotNull
    private final ListeningExecutorService executor;

    public BaseView(final @NotNull HeaderBar sessionData,
                    final @NotNull ViewContentLoader contentLoader,
                    final @NotNull ListeningExecutorService executor) {
        this.sessionData = sessionData;
        this.contentLoader = contentLoader;
        this.executor = executor;
    }

    @Override
    public void enter(final ViewChangeListener.ViewChangeEvent viewChangeEvent) {
        // Falls back to a fresh layout when the subclass returns null, so a placeholder is in
        // place before loading starts.
        final VerticalLayout loadingLayout = getOrCreateLoadingLayout();
        setCompositionRoot(loadingLayout != null ? loadingLayout : createLoadingLayout());
        // Captured before the asynchronous load so the callback works on this same UI, even though
        // it runs later on an executor thread.
        final UI ui = getUI();

        // add callback to replace content layout after content is loaded
        final ListenableFuture<VerticalLayout> content = contentLoader.loadContent(ui,
                this,
                sessionData);
        Futures.addCallback(content,
                new FutureCallback<>() {
                    @Override
                    public void onSuccess(@Nullable final VerticalLayout layout) {
                        // nothing to replace
                        if (layout == null) {
                            return;
                        }

                        // Without a session there is no lock to take and no client to update, so
                        // the loaded layout is dropped.
                        final VaadinSession session = ui.getSession();
                        if (session == null) {
                            return;
                        }

                        // The component tree is changed only while holding the session lock,
                        // because this callback runs on the executor and not on a request thread.
                        session.lock();
                        try {
                            setCompositionRoot(layout);

                            // A detached UI has no client to push to; the new root is still set,
                            // but nothing is sent.
                            if (ui.isAttached()) {
                                ui.push();
                            }
                        } finally {
                            session.unlock();
                        }
                    }

                    @Override
                    public void onFailure(final Throwable throwable) {
                        // Failures are only logged, so the loading layout set in enter stays on
                        // screen.
                        LOG.error("Not able to load content: ", throwable);
                    }
                }, executor);
    }

    @NotNull
    @Override
    public ListeningExecutorService getExecutor() {
        return executor;
    }

    @NotNull
    @Override
    public CssLayout createRootLayout() {
        // Each call returns a new root with the same id and style, holding a freshly created
        // loading layout rather than the one enter set.
        final CssLayout rootLayout = new CssLayout();
        rootLayout.setStyleName("hmq-root");
        rootLayout.setId("hmq-root");
        rootLayout.setSizeUndefined();

        rootLayout.addComponent(createLoadingLayout());

        return rootLayout;
    }

    @NotNull
    public String getUsername(@NotNull final UI ui) {
        final VaadinSession session = ui.getSession();
        if (session == null) {
            // Callers without a session get an exception rather than a null username.
            throw new IllegalStateException("Getting username without session available is not allowed");
        }
        // Views call this from their executor, so the attribute is read under the session lock.
        session.lock();
        try {
            // An absent attribute gives null; a value that is not a String makes the cast throw
            // ClassCastException.
            return (String) session.getAttribute("username");
        } finally {
            session.unlock();
        }
    }
}
