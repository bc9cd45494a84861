/*
 * Click handler that builds a new confirmation window on each click, warning that the dropped
 * message data of every cluster node will be deleted. Its OK button closes the window, writes an
 * audit entry and starts the cluster-wide reset on the metrics view. When the returned future
 * succeeds, the tables layout reloads its data; a failure is only logged at debug level.
 */
package ui.cleardata;

import analytics.BrabeVexTablesLayout;

import audit.AuditLog;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;

import metrics.dropped.BrabeVexMetricsView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ui.popup.ConfirmWindow;

/**
 * "Delete Data" of the dropped messages view: asks for confirmation, then deletes the dropped
 * message data of every node and refreshes the tables.
 */
public class ClearDataPopUpListener implements Button.ClickListener {

    private static final Logger log = LoggerFactory.getLogger(ClearDataPopUpListener.class);

    private final @NotNull BrabeVexMetricsView dataProvider;
    private final @NotNull BrabeVexTablesLayout tables;
    private final @NotNull UI ui;

    public ClearDataPopUpListener(final @NotNull BrabeVexMetricsView dataProvider,
                                  final @NotNull BrabeVexTablesLayout tables,
                                  final @NotNull UI ui) {
        this.dataProvider = dataProvider;
        this.tables = tables;
        this.ui = ui;
    }

    @Override
    public void buttonClick(final @NotNull Button.ClickEvent event) {
        // A new window per click, so each OK listener is attached only to the window of its own
        // confirmation.
        final ConfirmWindow confirmWindow = new ConfirmWindow(ui, "Delete Data?");
        confirmWindow.getContentLayout().addComponent(
                new Label("The dropped message data of all cluster nodes will be deleted."));
        confirmWindow.getOkButton().addClickListener(okEvent -> {
            confirmWindow.close();
            AuditLog.logUiEvent(ui, "Deleted dropped message data");
            Futures.addCallback(dataProvider.resetCluster(), new FutureCallback<Void>() {
                @Override
                public void onSuccess(final @Nullable Void result) {
                    tables.refreshData();
                }

                @Override
                public void onFailure(final @NotNull Throwable t) {
                    log.debug("Deleting dropped message data failed: ", t);
                }
            }, MoreExecutors.directExecutor());
        });
        confirmWindow.show();
    }
}
