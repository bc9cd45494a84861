/*
 * Finishes showing the shared subscriptions snapshot. When loading succeeds it moves the view's
 * content into the version panel, adds that panel to the root layout and hides the loading panel,
 * all under the UI session lock. When loading fails it shows the creation error.
 */
package app.ui.subscription;

import com.google.common.util.concurrent.FutureCallback;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.VaadinSession;

/** The callback after the subscription snapshot was loaded. */
class SnapshotLoadedCallback implements FutureCallback {

    final ClusterVersionCallback callback;

    SnapshotLoadedCallback(final ClusterVersionCallback callback) {
        this.callback = callback;
    }

    public void onSnapshotLoaded(@Nullable Void v) {

        // A UI without a session is skipped, because there is nothing to lock or push to.
        final VaadinSession session = callback.ui.getSession();
        if (session == null) {
            return;
        }
        session.lock();

        try {

            callback.versionPanel.addComponent(callback.view.contentLayout, 0);
            callback.cssLayout.addComponent(callback.versionPanel);
            callback.cssLayout.setId("SharedSubscriptions");

            callback.loadingPanel.setVisible(false);
            callback.versionPanel.setVisible(true);
            callback.ui.push();
        } finally {
            session.unlock();
        }
    }

    @Override
    public void onFailure(final Throwable throwable) {
        callback.view.showCreationError();
    }

    @Override
    public void onSuccess(@Nullable final Object result) {
        onSnapshotLoaded((Void) result);
    }
}
