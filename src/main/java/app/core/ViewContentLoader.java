/*
 * Builds a page for a content view asynchronously. The view's own future produces its component,
 * and a callback on the view's executor places the header and that component in a full-size,
 * spaced layout before completing the returned future. A failed build yields a layout with only an
 * error label, a detached UI yields an empty layout, and a null component yields a failed future.
 */
package app.core;

import layouts.StyledVerticalLayout;
import app.runtime.ThrowableHelper;
import app.widget.HeaderBar;
import app.widget.TitleLabel;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import controlcenter.view.ContentView;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads views into the main content area together with their header
 */
@Singleton
public class ViewContentLoader {

    static final @NotNull Logger log = LoggerFactory.getLogger(ViewContentLoader.class);

    /**
     * Will load the provided {@link ContentView} and header into the content area
     *
     * @param ui     the ui current instance
     * @param view   the view to load
     * @param header the header that should be used with this view
     * @return a future with the layout that holds the header and the loaded content
     */
    public @NotNull ListenableFuture<VerticalLayout> loadContent(final @NotNull UI ui, final @NotNull ContentView view, final @NotNull HeaderBar header) {

        Preconditions.checkNotNull(ui, "Ui may never be null");
        Preconditions.checkNotNull(view, "View may never be null");
        Preconditions.checkNotNull(header, "Header may never be null");

        // The view starts building here; this method does not wait for it and hands back the
        // settable future at once.
        final ListenableFuture<Component> future = view.buildView();

        final SettableFuture<VerticalLayout> result = SettableFuture.create();
        final VerticalLayout layout = new StyledVerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        layout.setSizeFull();

        Futures.addCallback(future, new FutureCallback<>() {
            @Override
            public void onSuccess(final @Nullable Component component) {
                showContent(component);
            }

            @Override
            public void onFailure(final @NotNull Throwable throwable) {
                // A new layout is used rather than the prepared one, so the error label appears
                // without the header; the throwable is logged at debug level and then passed to
                // ThrowableHelper.
                final VerticalLayout layout = new StyledVerticalLayout();
                layout.addComponent(new Label("Content not loaded properly"));
                result.set(layout);
                log.debug("Content not loaded properly because of: ", throwable);
                ThrowableHelper.rethrowIfError(throwable);
            }

            private @NotNull TitleLabel createHeaderData(final ContentView view) {
                return new TitleLabel(view.getTitle(), view.getTitleStyle());
            }


            private void showContent(final @Nullable Component component) {
                if (component == null) {
                    result.setException(new NullPointerException("Component may never be null"));
                    return;
                }
                final VaadinSession session = ui.getSession();
                // A UI without a session, or one no longer attached, gets an empty layout, so the
                // caller's future still completes without touching any components.
                if (session == null || !ui.isAttached()) {
                    result.set(new StyledVerticalLayout());
                    return;
                }
                // The callback runs on the view's executor, so the session lock is held while the
                // header is initialized, the components are added and the change is pushed.
                session.lock();

                try {
                    // The header receives the "username" session attribute, which is null if none
                    // was stored.
                    header.initialize((String) session.getAttribute("username"), createHeaderData(view));
                    layout.addComponent(header);
                    layout.addComponent(component);
                    ui.push();
                } finally {
                    session.unlock();
                    // Set in finally, so the future completes with the layout even if header
                    // initialization or the push throws.
                    result.set(layout);
                }
            }
        }, view.getExecutor());
        return result;
    }


}
