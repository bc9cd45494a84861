/*
 * Refreshes the client and shared tables of a Vaadin UI once an asynchronous task succeeds, then
 * pushes the changes to the browser. Success goes through refreshTables; failure is only logged at
 * debug level.
 */
package app.callback;

import analytics.BrabeVexTablesLayout;

import com.google.common.util.concurrent.FutureCallback;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshTablesCallback implements FutureCallback<Void> {

    private static final Logger log = LoggerFactory.getLogger(RefreshTablesCallback.class);

    private final UI ui;
    private final BrabeVexTablesLayout tables;

    public RefreshTablesCallback(final UI ui, final BrabeVexTablesLayout tables) {
        this.ui = ui;
        this.tables = tables;
    }

    public void refreshTables(final @Nullable Void aVoid) {
        // A null session means the UI is no longer attached, so the refresh is skipped without
        // error.
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        // The callback may run outside a Vaadin request thread, so the session lock is held while
        // the tables change. Unlocking in finally keeps an exception from leaving the session
        // locked.
        session.lock();
        try {
            tables.updateClientTable();
            tables.updateSharedTable();
            ui.push();
        } finally {
            session.unlock();
        }
    }

    @Override
    public void onFailure(final Throwable t) {
        log.debug("Refreshing tables failed: ", t);
    }

    @Override
    public void onSuccess(final @Nullable Void aVoid) {
        refreshTables(aVoid);
    }

}
