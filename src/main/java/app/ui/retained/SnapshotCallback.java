/*
 * Finishes a snapshot load that VersionCheckCallback started. On success it puts the view's
 * content layout at the top of viewLayout, attaches viewLayout to the root, swaps the loading
 * indicator for the content and pushes the change to the browser. On failure it shows the view's
 * creation error.
 */
package app.ui.retained;

import com.google.common.util.concurrent.FutureCallback;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.VaadinSession;

class SnapshotCallback implements FutureCallback<Void> {

    final VersionCheckCallback versionCheckCallback;

    SnapshotCallback(final VersionCheckCallback versionCheckCallback) {
        this.versionCheckCallback = versionCheckCallback;
    }

    @Override
    public void onSuccess(@Nullable final Void result) {
        final VaadinSession session = versionCheckCallback.ui.getSession();
        if (session == null) {
            // session is invalid, abort here
            return;
        }
        session.lock();
        try {
            // Index 0 places the snapshot content above anything viewLayout already holds.
            versionCheckCallback.viewLayout.addComponent(versionCheckCallback.view.contentLayout, 0);
            versionCheckCallback.rootLayout.addComponent(versionCheckCallback.viewLayout);
            versionCheckCallback.rootLayout.setId(RetainedMessagesView.VIEW_NAME);
            versionCheckCallback.loadingLayout.setVisible(false);
            versionCheckCallback.viewLayout.setVisible(true);
            // Server push is needed because this runs on an executor thread, not inside a client
            // request.
            versionCheckCallback.ui.push();
        } finally {
            session.unlock();
        }
    }

    @Override
    public void onFailure(final Throwable t) {
        versionCheckCallback.view.showCreationError();
    }
}
