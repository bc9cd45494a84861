/*
 * Shows BackupEntry rows in a grid, newest first, with columns for start time, compressed size, a
 * download button and a delete button. The constructor stores the UI, the services and the
 * executor, sets fixed header and row heights, and only then loads the first list through
 * setBackups, because that method sizes the grid from the row height. setBackups sorts the given
 * list in place, passes it to the grid, records its length and sets a pixel height so that no row
 * needs scrolling. The two button factories run once per row and give each button or listener the
 * stored collaborators and that row's entry.
 */
package backup3;

import app.core.UiUtils;

import controlcenter.model.CountingEventBus;

import ui.buttons.TableDownloadButton;
import ui.backup.DeleteBackupListener;

import backup2.BackupService;
import app.backup2.BackupPathProvider;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.UI;

import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;

public class BackupTable extends Grid<BackupEntry> {

    private final @NotNull UI ui;
    private final @NotNull CountingEventBus backupStorage;
    private final @NotNull BackupService backupDownloadHandler;
    private final @NotNull BackupPathProvider backupRestoreService;
    private final @NotNull ListeningExecutorService executor;
    /**
     * Holds the size of the list last passed to setBackups; getRowCount returns it.
     */
    private int rowCount = 0;

    public BackupTable(
            final @NotNull UI ui,
            final @NotNull CountingEventBus backupStorage,
            final @NotNull BackupService backupDownloadHandler,
            final @NotNull BackupPathProvider backupRestoreService,
            final @NotNull ListeningExecutorService executor,
            final @NotNull List<BackupEntry> backupFiles) {
        this.ui = ui;
        this.backupStorage = backupStorage;
        this.backupDownloadHandler = backupDownloadHandler;
        this.backupRestoreService = backupRestoreService;
        this.executor = executor;

        setSizeFull();
        setStyleName("hmq-backup-table");
        createColumnsForTable();
        // These heights must be set before setBackups below, which reads the body row height to
        // compute the grid's height.
        setHeaderRowHeight(28d);
        setBodyRowHeight(30d);
        setBackups(backupFiles);
    }

    private void createColumnsForTable() {
        // Formats each timestamp as a 24-hour time down to the second; none of the columns can be
        // sorted, so row order comes only from setBackups.
        addColumn(backupFile -> UiUtils.toDateTime(backupFile.getTimestamp()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                .setCaption("Start Date")
                .setExpandRatio(30)
                .setResizable(false)
                .setSortable(false);

        addColumn(backupFile -> UiUtils.formatSize(backupFile.getSize()))
                .setCaption("Compressed Size")
                .setExpandRatio(30)
                .setResizable(false)
                .setSortable(false);

        // A component column builds a new component for each row through this method reference;
        // the expand ratios 30, 30, 20 and 20 split the width in those proportions.
        addComponentColumn(this::createDownloadButton)
                .setCaption("Actions")
                .setExpandRatio(20)
                .setResizable(false)
                .setSortable(false);

        // Has an empty caption, so this column shows no header text.
        addComponentColumn(this::createDeleteButton)
                .setCaption("")
                .setExpandRatio(20)
                .setResizable(false)
                .setSortable(false);
    }

    public void setBackups(final @NotNull List<BackupEntry> backups) {
        // A null list throws NullPointerException with this message; an empty list gives zero rows
        // and a height of 28 pixels.
        Preconditions.checkNotNull(backups, "The backup files may never be null");
        rowCount = backups.size();
        // Sorts the caller's own list, largest timestamp first, so the list must allow sorting; a
        // list that does not throws UnsupportedOperationException.
        backups.sort(Comparator.comparingLong(BackupEntry::getTimestamp).reversed());
        // The height then set is 28 pixels for the header plus 36 for each row (30 body height
        // plus 6); for example, 3 backups give 136 pixels. It uses rowCount, which was set above.
        setItems(backups);
        // grow the grid so that every row is visible without scrolling
        setHeight(28 + getRowCount() * ((int) getBodyRowHeight() + 6), Unit.PIXELS);
    }

    @VisibleForTesting
    @NotNull
    TableDownloadButton createDownloadButton(final @NotNull BackupEntry backupFile) {
        // Each row gets its own button, built from that row's entry and the shared collaborators.
        return new TableDownloadButton(ui, backupFile, backupRestoreService, backupStorage, executor);
    }

    @VisibleForTesting
    @NotNull
    Button createDeleteButton(final @NotNull BackupEntry m) {
        final Button deleteButton = new Button("delete");
        deleteButton.setIcon(FontAwesome.TIMES_CIRCLE);
        deleteButton.setStyleName("hmq-table-button");
        // The listener receives the stored BackupService, the row's entry and the executor, so any
        // delete work happens there.
        deleteButton.addClickListener(new DeleteBackupListener(ui, backupDownloadHandler, m, executor));
        return deleteButton;
    }

    /**
     * Reports the length of the list last passed to setBackups, boxed as an Integer, not a count
     * read back from the grid.
     */
    public Integer getRowCount() { return rowCount; }
}
