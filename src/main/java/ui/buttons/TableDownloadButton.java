/*
 * Builds a table-row download button for one backup entry. A DownloadBackupListener handles its
 * clicks and is registered on the counting event bus only while the button is attached, so that
 * registration follows the button's lifecycle.
 */
package ui.buttons;

import app.backup2.BackupPathProvider;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

import controlcenter.model.CountingEventBus;

import ui.backup.DownloadBackupListener;

import backup3.BackupEntry;

public class TableDownloadButton extends Button {

    @NotNull
    private final CountingEventBus eventBus;
    @NotNull
    private final DownloadBackupListener listener;

    public TableDownloadButton(@NotNull final UI ui, @NotNull final BackupEntry backupEntry,
                               @NotNull BackupPathProvider pathProvider,
                               @NotNull final CountingEventBus eventBus,
                               @NotNull ListeningExecutorService downloadService) {
        this.eventBus = eventBus;
        setCaption("download");
        setVisible(true);
        setStyleName("hmq-table-button");
        setIcon(FontAwesome.DOWNLOAD);
        // One listener instance is both the click listener and the bus subscriber, so detach
        // unregisters exactly what attach registered.
        listener = new DownloadBackupListener(backupEntry, ui, pathProvider, downloadService, eventBus);
        addClickListener(listener);
    }

    @Override
    public void attach() {
        // Registration happens before super.attach, and unregistration before super.detach.
        eventBus.register(listener);
        super.attach();
    }

    @Override
    public void detach() {
        eventBus.unregister(listener);
        super.detach();
    }
}
