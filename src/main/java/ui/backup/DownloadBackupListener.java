/*
 * Opens a popup when a button is clicked and prepares one backup file on an executor. When the
 * file is ready, the popup lets the user save it; when the backup fails, it shows the error. Each
 * click assigns a fresh UUID to `backupId`, creates a new `ConfirmWindow` and wires its buttons.
 * `startPreparation` then shows the popup and submits `PrepareBackupTask`, which asks
 * `BackupPathProvider` for the file path and completes `prepareFuture`. Event-bus handlers
 * filtered by `backupId` show failures and close the popup. The `aborted` and `handled` flags and
 * both futures are shared between the UI thread, executor threads and bus handlers.
 */
package ui.backup;

import app.core.PathFileDownloader;
import app.core.UiUtils;
import app.backup2.BackupPathProvider;
import app.trace.popup.DownloadCallback;
import audit.AuditLog;
import backup3.BackupEntry;
import controlcenter.model.CountingEventBus;
import labels.NamedLink;
import labels.StringValue;
import ui.popup.ConfirmWindow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.Subscribe;
import com.google.common.html.HtmlEscapers;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadBackupListener extends BackupPopupBase implements Button.ClickListener {

    private static final Logger LOG = LoggerFactory.getLogger(DownloadBackupListener.class);

    @NotNull
    private final BackupEntry request;

    @NotNull
    private final ListeningExecutorService executor;

    @VisibleForTesting
    ConfirmWindow popup;

    @NotNull
    private final CountingEventBus eventBus;

    @NotNull
    private final BackupPathProvider backupService;

    @VisibleForTesting
    Window.CloseListener closeListener;

    @VisibleForTesting
    Button saveButton;

    @VisibleForTesting
    Button cancelButton;

    /**
     * Set when the user closes the popup mid-preparation, or when resolution yields no path or no
     * session; read by the queued task and handed to `DownloadCallback`.
     */
    private final AtomicBoolean aborted;

    /**
     * Completed by `PrepareBackupTask`, with null or an exception; while it is not done, closing
     * the popup cancels the backup.
     */
    @VisibleForTesting
    SettableFuture<Void> prepareFuture;

    /**
     * Lets only the first error event for a preparation reach `showFailure`; reset at each start.
     */
    private final AtomicBoolean handled;

    private HorizontalLayout buttonLayout;

    /**
     * Future returned by `resolveBackupPath`; the close listener cancels it with interruption.
     */
    private ListenableFuture<String> backupFuture;

    public DownloadBackupListener(@NotNull final BackupEntry entry,
                                  @NotNull final UI ui,
                                  @NotNull final BackupPathProvider backupPathProvider,
                                  @NotNull final ListeningExecutorService executor,
                                  @NotNull final CountingEventBus eventBus) {

        super(ui);
        // Used by the base class details row and passed to `DownloadCallback`.
        fileName = entry.getFileName();
        this.request = entry;
        this.backupService = backupPathProvider;
        this.executor = executor;
        this.eventBus = eventBus;
        aborted = new AtomicBoolean();
        handled = new AtomicBoolean();
    }

    @Subscribe
    public void onBackupError(@NotNull final NamedLink file) {

        //wrong backup. popup listens to all channels
        final String id = file.getName();
        if (!backupId.get().equals(id)) {
            return;
        }

        // make sure only one event is processed
        if (!handled.compareAndSet(false, true)) {
            return;
        }

        // The event's source is the error message and its target the node, which may be null; the
        // backup is then removed and its temp files deleted.
        showFailure(file.getSource(), file.getTarget());
        backupService.remove(id, true);
        backupService.deleteTempFiles(id, true);
    }

    @Subscribe
    public void onPopupClosed(@NotNull final StringValue file) {

        //wrong backup. popup listens to all channels
        final String id = file.getValue();
        if (!backupId.get().equals(id)) {
            return;
        }
        aborted.set(false);

        // The StringValue event is posted by the cancel and close buttons and after a finished
        // download; the window is removed under the session lock because bus handlers can run off
        // the UI thread.
        final VaadinSession session = ui.getSession();
        if (session != null) {
            session.lock();
            try {
                ui.removeWindow(popup);
                popup.close();
            } finally {
                session.unlock();
            }
        }
    }

    @Override
    public void buttonClick(@NotNull final Button.ClickEvent clickEvent) {

        // A new id per click means late events from an earlier backup no longer match and are
        // ignored.
        backupId.set(UUID.randomUUID().toString());

        popup = new ConfirmWindow(ui, "Prepare Backup Download");
        // Must run before `startPreparation`, because it assigns `saveButton`, `cancelButton` and
        // `buttonLayout`, which that method uses. This private method is separate from the base
        // class's own `initLayout`.
        initLayout();
        startPreparation(clickEvent.getButton());
    }

    private void startPreparation(@NotNull final Button downloadButton) {

        //reset in case download popup was canceled before
        handled.set(false);

        // Without a session nothing is shown and the button stays enabled.
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }

        session.lock();
        try {

            // Disabled so the user cannot start a second preparation; it is re-enabled below if
            // setup throws.
            downloadButton.setEnabled(false);

            //already showing
            if (popup.isAttached()) {
                return;
            }
            super.showPreparing();

            // main button will be download
            buttonLayout.setComponentAlignment(saveButton, Alignment.MIDDLE_RIGHT);
            buttonLayout.setComponentAlignment(cancelButton, Alignment.MIDDLE_LEFT);

            saveButton.setVisible(true);
            saveButton.setEnabled(false);
            cancelButton.setCaption("Cancel");

            //add popup window
            ui.addWindow(popup);
            popup.addStyleName("hmq-trace-download-popup-loading");

            if (popup.isAttached()) {
                popup.center();
                popup.bringToFront();
            }

            // start preparing backup
            aborted.set(false);
            prepareFuture = SettableFuture.create();
            executor.submit(new PrepareBackupTask(prepareFuture));

            // The callback receives the button, popup, abort flag and id, and runs on the executor
            // once the task completes or fails `prepareFuture`.
            Futures.addCallback(
                    prepareFuture,
                    new DownloadCallback(
                            downloadButton,
                            popup,
                            aborted,
                            backupService,
                            eventBus,
                            ui,
                            backupId.get(),
                            fileName),
                    executor);

        } catch (final Exception e) {
            LOG.warn("Preparing download popup failed: ", e);
            downloadButton.setEnabled(true);
            popup.removeStyleName("hmq-trace-download-popup-loading");
            ui.push();
        } finally {
            session.unlock();
        }
    }

    private void showFailure(@NotNull final String message, @Nullable final String errorSource) {

        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        session.lock();
        try {
            statusLabel.setValue("<b>Download Failed</b><br/>");
            statusLabel.addStyleName("hmq-error-label");
            // Both strings are escaped because the label renders HTML. The source is used in a
            // dashboard link fragment and as the link text.
            final String escapedMessage = HtmlEscapers.htmlEscaper().escape(message);
            if (errorSource != null) {
                final String escapedSource = HtmlEscapers.htmlEscaper().escape(errorSource);
                infoLabel.setValue(escapedMessage +
                        " on node: <a target='_blank' href='#!Dashboard/" +
                        escapedSource + "'>" +
                        escapedSource + "</a>");
            } else {
                infoLabel.setValue(escapedMessage);
            }

            // The bar and percent are hidden and Save is hidden, leaving a single Close button on
            // the right.
            progressBar.setVisible(false);
            percentLabel.setVisible(false);

            buttonLayout.setComponentAlignment(cancelButton, Alignment.MIDDLE_RIGHT);
            buttonLayout.setComponentAlignment(saveButton, Alignment.MIDDLE_LEFT);
            saveButton.setVisible(false);
            cancelButton.setCaption("Close");
            ui.push();

        } finally {
            session.unlock();
        }
    }

    private void initLayout() {

        // One listener serves the title-bar close button and the cancel button, so both clean up
        // the backup before the popup closes.
        final DownloadClickListener pauseListener = new DownloadClickListener(backupId,
                eventBus,
                backupService);

        popup.getCloseButton().addClickListener(pauseListener);
        popup.getIconLabel().setIcon(FontAwesome.DOWNLOAD);
        cancelButton = popup.getCancelButton();
        cancelButton.setCaption("Cancel");
        cancelButton.addClickListener(pauseListener);

        saveButton = popup.getOkButton();
        saveButton.setCaption("Save");
        saveButton.setIcon(FontAwesome.DOWNLOAD);
        saveButton.setEnabled(false);
        buttonLayout = popup.getButtonBar();

        // Order in the popup: file details, then status text, then the progress row.
        final VerticalLayout layout = popup.getContentLayout();
        layout.addComponent(contentLayout);

        layout.addComponent(infoRow);
        layout.addComponent(progressRow);

        popup.addStyleName("hmq-trace-download-popup");

        // Cancels only while preparation is still running; after it finishes, closing just resets
        // the bar.
        closeListener = event -> {
            //user closed popup (cancel whole process)
            if (prepareFuture != null && !prepareFuture.isDone()) {
                backupService.cancel(backupId.get());
                if (backupFuture != null) {
                    backupFuture.cancel(true);
                }
                aborted.set(true);
            }
            progressBar.setValue(0f);
        };
        popup.addCloseListener(closeListener);
    }


    private static class DownloadClickListener implements Button.ClickListener {

        /**
         * Holds the shared reference rather than a copy, so each click acts on the id current at
         * click time.
         */
        @NotNull
        private final AtomicReference<String> backupId;

        @NotNull
        private final CountingEventBus eventBus;

        @NotNull
        private final BackupPathProvider backupService;

        DownloadClickListener(@NotNull final AtomicReference<String> backupId,
                              @NotNull final CountingEventBus eventBus,
                              @NotNull final BackupPathProvider backupService) {
            this.backupId = backupId;
            this.backupService = backupService;
            this.eventBus = eventBus;
        }

        @Override
        public void buttonClick(@NotNull final Button.ClickEvent event) {

            backupService.remove(backupId.get(), true);
            backupService.deleteTempFiles(backupId.get(), true);
            // Posting the id lets `onPopupClosed` close the matching popup when this object is
            // subscribed to the bus.
            eventBus.postEvent(new StringValue(backupId.get()));
        }
    }


    private class PrepareBackupTask implements Runnable {

        @NotNull
        private final SettableFuture<Void> future;

        PrepareBackupTask(@NotNull final SettableFuture<Void> future) {
            this.future = future;
        }

        @Override
        public void run() {

            try {
                // closed while the task was still queued
                if (aborted.get()) {
                    //noinspection ConstantConditions
                    future.set(null);
                    return;
                }

                //reset possible old content
                UiUtils.executeBeforeUnloadScript(ui, "return false;");

                // The path is resolved asynchronously. The second before-unload script call below
                // runs as soon as the callback is registered, not when the backup is ready.
                backupFuture = backupService.resolveBackupPath(request, backupId.get());
                Futures.addCallback(backupFuture, new FutureCallback<String>() {
                    @Override
                    public void onSuccess(@Nullable final String result) {
                        // A null path is treated as an abort: the future completes normally but
                        // the ready state is not shown.
                        if (result == null) {
                            aborted.set(true);
                            //noinspection ConstantConditions
                            future.set(null);
                            return;
                        }

                        onBackupReady(result);

                        //noinspection ConstantConditions
                        future.set(null);
                    }

                    @Override
                    public void onFailure(@NotNull final Throwable t) {
                        // The failure goes to `prepareFuture`, where `DownloadCallback` receives
                        // it.
                        future.setException(t);
                    }
                }, MoreExecutors.directExecutor());

                UiUtils.executeBeforeUnloadScript(ui, "return;");

            } catch (final Exception e) {
                LOG.error("Creating backup download failed", e);
                future.setException(e);
            }
        }

        private void onBackupReady(@NotNull final String filePath) {

            // Removes the entry with the flag false, unlike the error and cancel paths, which pass
            // true.
            backupService.remove(backupId.get(), false);

            final VaadinSession session = ui.getSession();
            // With no session the ready state cannot be shown, so the run counts as aborted.
            if (session == null) {
                aborted.set(true);
                return;
            }

            session.lock();
            try {
                progressBar.setValue(1f);
                percentLabel.setValue("100%");
                progressBar.removeStyleName("hmq-trace-zip-in-progress");
                progressBar.addStyleName("hmq-backup-prepared-successful");
                statusLabel.setValue("ready to download");

                cancelButton.setCaption("Close");

                // A new downloader and audit listener are attached to the Save button of this
                // run's popup; the popup is built anew on each click.
                final PathFileDownloader fileDownloader = new PathFileDownloader();
                fileDownloader.extend(saveButton);
                saveButton.addClickListener(new Button.ClickListener() {
                    @Override
                    public void buttonClick(final Button.ClickEvent event) {
                        AuditLog.logUiEvent(UI.getCurrent(), "Downloaded backup file \"{}\"", request.getFileName());
                    }
                });

                fileDownloader.setListener(new PathFileDownloader.DownloadListener() {
                    @Override
                    public void onStart() {
                        //if we can not get the callback, allow user to click save button again =>
                        //start another request.
                        saveButton.setEnabled(false);
                        // The path is set at click time and Save is disabled until `onFinish`,
                        // which blocks duplicate downloads.
                        fileDownloader.setFilePath(filePath);
                    }

                    @Override
                    public void onFinish() {
                        // Posting the id closes this popup through `onPopupClosed` once the file
                        // has been delivered.
                        eventBus.postEvent(new StringValue(backupId.get()));
                        saveButton.setEnabled(true);
                    }
                });

                saveButton.setEnabled(true);
                ui.push();
            } finally {
                session.unlock();
            }
        }
    }
}
