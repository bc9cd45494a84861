/*
 * Receives the Boolean from the cluster node version check and decides what the shared
 * subscriptions view shows. A null result or a failure shows the creation error. A true result
 * resets the view to the unsupported-feature page. A false result builds the snapshot layout and
 * loads it. The UI and layouts are kept in package-visible fields because SnapshotLoadedCallback
 * reads them through this object once loading finishes.
 */
package app.ui.subscription;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import app.runtime.ThrowableHelper;

/** The callback that is called after the cluster node versions were checked. */
class ClusterVersionCallback implements FutureCallback {

    final UI ui;
    final SharedSubscriptionsView view;
    final VerticalLayout versionPanel;
    final CssLayout cssLayout;
    final VerticalLayout loadingPanel;

    ClusterVersionCallback(final SharedSubscriptionsView classField, final UI ui,
                           final VerticalLayout versionPanel,
                           final CssLayout cssLayout,
                           final VerticalLayout loadingPanel) {
        this.view = classField;
        this.ui = ui;
        this.versionPanel = versionPanel;
        this.cssLayout = cssLayout;
        this.loadingPanel = loadingPanel;
    }

    /**
     * The flag is true when the cluster does not meet the required version, so it is inverted
     * before it is applied.
     */
    public void onClusterVersionResult(@Nullable Boolean unsupported) {

        if (null == unsupported) {
            view.showCreationError();
            return;
        }

        final boolean supported;
        if (unsupported) {
            supported = false;
        } else {
            supported = true;
        }

        applyVersionResult(supported);
    }

    private void applyVersionResult(boolean supported) {
        if (supported) {
            view.initSnapshotLayout();
            // The follow-up callback runs on the view's frontend executor and reaches the panels
            // through this object.
            Futures.addCallback(
                    // init snapshot with pagination and automatic filter applying
                    view.load(true),
                    // when snapshot is loaded, add content layout to panel
                    new SnapshotLoadedCallback(this),
                    view.frontendExecutor);
        } else {
            view.reload();
        }
    }

    /** Log exception and show message. */
    @Override
    public void onFailure(@NotNull final Throwable t) {

        ThrowableHelper.rethrowIfError(t);

        SharedSubscriptionsView.LOG.debug("Cluster node version checks failed: ", t);
        view.showCreationError();
    }

    @Override
    public void onSuccess(@Nullable final Object result) {
        onClusterVersionResult((Boolean) result);
    }
}
