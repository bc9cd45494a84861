/*
 * Runs one recording download at a time behind a confirm window, using the progress widgets and
 * requestId inherited from ZipProgressView. A click locks the session, resets the view, opens the
 * window and submits a DownloadTask with a new SettableFuture, which DownloadCallback watches.
 * DownloadTask asks RecordingDownloader for the zip. When the zip arrives it shows the compressed
 * size and enables Save. The Close, Cancel and Save-finished paths post a StringValue, and
 * failures post a NamedLink; both are matched against the current requestId. downloadFuture,
 * zipFuture and the two flags are shared between UI threads and executor threads.
 */
package app.trace.popup;

import app.core.PathFileDownloader;
import app.core.UiUtils;
import app.trace.io.RecordingDownloader;
import audit.AuditLog;
import controlcenter.model.CountingEventBus;
import labels.NamedLink;
import labels.StringValue;
import tracing.SeltaZa;
import ui.popup.ConfirmWindow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.Subscribe;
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

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Download popup for one trace recording. Each started download gets a fresh request id and runs a
 * DownloadTask on the executor; Save is enabled once the zip path arrives.
 */
public class TraceDownloadPopup extends ZipProgressView implements Button.ClickListener {

    private static final Logger LOG = LoggerFactory.getLogger(TraceDownloadPopup.class);
    private final String recordingId;
    private final UI ui;
    /**
     * Starts, cancels and removes downloads, each keyed by request id.
     */
    private final RecordingDownloader recordingDownloader;
    /**
     * Runs both DownloadTask and the DownloadCallback attached to its future.
     */
    private final ListeningExecutorService executor;
    /**
     * Carries the StringValue and NamedLink events this class posts and subscribes to.
     */
    private final CountingEventBus eventBus;


    // currently exported for test purpose only
    @VisibleForTesting
    final ConfirmWindow confirmWindow;
    @VisibleForTesting
    Window.CloseListener closeListener;
    @VisibleForTesting
    Button saveButton;
    @VisibleForTesting
    Button cancelButton;
    private HorizontalLayout buttonRow;
    /**
     * Replaced for each download; the close listener treats a close as a cancel only while this
     * future is not done.
     */
    @VisibleForTesting
    SettableFuture<Void> downloadFuture;
    /**
     * Assigned by DownloadTask on an executor thread, and cancelled with interruption by the close
     * listener.
     */
    private ListenableFuture<String> zipFuture;
    /**
     * Set when the window closes mid-download, or when the session is gone once the zip is ready;
     * cleared at the start of every download.
     */
    private final AtomicBoolean downloadCancelled;
    /**
     * Cleared in startDownload, so each download can show at most one failure through
     * onDownloadFailed.
     */
    private final AtomicBoolean failureReported;
    /**
     * Extends the Save button; its file path is supplied only when the user actually starts
     * saving.
     */
    private PathFileDownloader pathDownloader;

    public TraceDownloadPopup(final SeltaZa recording,
                              final UI ui,
                              final RecordingDownloader recordingDownloader,
                              final ListeningExecutorService executor,
                              final CountingEventBus eventBus) {
        super(ui);
        this.ui = ui;

        this.recordingId = recording.getConfig().getId();
        this.recordingDownloader = recordingDownloader;
        this.executor = executor;
        this.eventBus = eventBus;

        confirmWindow = new ConfirmWindow(ui, "Download Log Files");
        downloadCancelled = new AtomicBoolean();
        failureReported = new AtomicBoolean();
        // Runs after super(ui) and after confirmWindow exists, because it places the inherited
        // statsPanel, infoRow and progressRow inside that window.
        configureLayout();
    }

    /**
     * Handles a failure only when the event's name equals the current request id, so a failure
     * from an earlier download is dropped. The first match switches the view to its failure layout
     * and removes the stored download.
     */
    @Subscribe
    public void onDownloadFailed(@NotNull NamedLink namedLink) {
        final String otherId = namedLink.getName();
        if (!requestId.get().equals(otherId)) {
            return;
        }
        // ignore multiple reports of the same failure
        if (!failureReported.get()) {
            failureReported.set(true);
            showDownloadFailure(namedLink.getSource(), namedLink.getTarget());
            recordingDownloader.remove(otherId, true);
            return;
        }
    }

    /**
     * Closes the window when a StringValue for the current request arrives. Such events are posted
     * by Close, by Cancel, and when Save finishes. The window is removed under the session lock
     * because the event may arrive off the UI thread.
     */
    @Subscribe
    public void onPopupClosed(@NotNull final StringValue closeEvent) {
        if (!requestId.get().equals(closeEvent.getValue())) {
            return;
        }
        downloadCancelled.set(false);
        final VaadinSession session = ui.getSession();
        if (session != null) {
            session.lock();
            try {
                ui.removeWindow(confirmWindow);
                confirmWindow.close();
            } finally {
                session.unlock();
            }
        }
    }

    /**
     * The popup also listens to an outside trigger button; that button is disabled while the
     * download runs, and DownloadCallback re-enables it.
     */
    @Override
    public void buttonClick(@NotNull final Button.ClickEvent event) {
        startDownload(event.getButton());
    }

    /**
     * Does nothing when the UI has no session. The button is disabled before the attached check,
     * so a click during a running download leaves it disabled until that download's callback
     * restores it.
     */
    private void startDownload(final Button button) {
        failureReported.set(false);
        final VaadinSession session = ui.getSession();
        if (session != null) {
            session.lock();
            try {
                button.setEnabled(false);
                // prevent triggering another download while the download process is still running
                if (confirmWindow.isAttached()) {
                    return;
                }
                // A fresh id per started download means events and callbacks still arriving from
                // an earlier download no longer match.
                requestId.set(UUID.randomUUID().toString());
                reset();
                // Puts the buttons back in their normal places and shows Save again, undoing the
                // layout from showDownloadFailure.
                buttonRow.setComponentAlignment(saveButton, Alignment.MIDDLE_RIGHT);
                buttonRow.setComponentAlignment(cancelButton, Alignment.MIDDLE_LEFT);
                saveButton.setVisible(true);
                saveButton.setEnabled(false);
                cancelButton.setCaption("Cancel");
                ui.addWindow(confirmWindow);
                confirmWindow.addStyleName("hmq-trace-download-popup-loading");
                // Centring is done only if addWindow actually attached the window.
                if (confirmWindow.isAttached()) {
                    confirmWindow.center();
                    confirmWindow.bringToFront();
                }
                downloadFuture = SettableFuture.create();
                // Cleared per download so a cancel from an earlier download doesn't discard this one.
                downloadCancelled.set(false);
                // The callback runs on the same executor and gets the id captured now, not a later
                // value of requestId.
                executor.submit(new DownloadTask(downloadFuture));
                // set callback to handle task completion
                Futures.addCallback(downloadFuture,
                    new DownloadCallback(button,
                        confirmWindow,
                        downloadCancelled,
                        recordingDownloader,
                        eventBus,
                        ui,
                        requestId.get(),
                        recordingId),
                    executor);
            } catch (Exception e) {
                LOG.warn("Preparing download popup failed: ", e);
                button.setEnabled(true);
                confirmWindow.removeStyleName("hmq-trace-download-popup-loading");
                ui.push();
            } finally {
                session.unlock();
            }
        }
    }

    /**
     * Puts the window into its failure state: progress is hidden, Save is hidden, and Cancel
     * becomes Close, moved to the right. For example, a message "Timeout" with node "n1" shows
     * "Timeout on node: " followed by a link to #!Dashboard/n1.
     */
    private void showDownloadFailure(@NotNull final String failureMessage,
                                     @Nullable final String nodeId) {
        final VaadinSession session = ui.getSession();
        if (session != null) {
            session.lock();
            try {
                infoKey.setValue("<b>Download Failed</b><br/>");
                infoKey.addStyleName("hmq-error-label");
                if (nodeId != null) {
                    infoValue.setValue(failureMessage
                        + " on node: <a target='_blank' href='#!Dashboard/" + nodeId
                        + "'>" + nodeId + "</a>");
                } else {
                    infoValue.setValue(failureMessage);
                }
                progressBar.setVisible(false);
                percentLabel.setVisible(false);
                buttonRow.setComponentAlignment(cancelButton, Alignment.MIDDLE_RIGHT);
                buttonRow.setComponentAlignment(saveButton, Alignment.MIDDLE_LEFT);
                saveButton.setVisible(false);
                cancelButton.setCaption("Close");
                ui.push();
            } finally {
                session.unlock();
            }
        }
    }


    /**
     * Runs once, so the shared listener below reads requestId at click time instead of storing an
     * id. The title-bar close button and Cancel both remove the stored download and post the close
     * event. Save gets the file through pathDownloader and writes an audit entry for each click.
     */
    private void configureLayout() {

        final DownloadClickListener clicker = new DownloadClickListener(requestId, eventBus, recordingDownloader);
        confirmWindow.getCloseButton().addClickListener(clicker);
        confirmWindow.getIconLabel().setIcon(FontAwesome.DOWNLOAD);

        cancelButton = confirmWindow.getCancelButton();
        cancelButton.setCaption("Cancel");
        cancelButton.addClickListener(clicker);

        saveButton = confirmWindow.getOkButton();
        saveButton.setCaption("Save");
        saveButton.setIcon(FontAwesome.DOWNLOAD);
        saveButton.setEnabled(false);

        buttonRow = confirmWindow.getButtonBar();

        final VerticalLayout contentLayout = confirmWindow.getContentLayout();
        contentLayout.addComponent(statsPanel);
        contentLayout.addComponent(infoRow);
        contentLayout.addComponent(progressRow);

        pathDownloader = new PathFileDownloader();
        pathDownloader.extend(saveButton);
        saveButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final Button.ClickEvent event) {
                AuditLog.logUiEvent(
                    UI.getCurrent(), "Downloaded trace recording \"{}\"", recordingId);
            }
        });

        this.confirmWindow.addStyleName("hmq-trace-download-popup");

        // Fires on every close of the window. If the current download is unfinished, it cancels
        // the download in the downloader and interrupts the zip future, if that future exists yet.
        // It also raises the flag that DownloadTask checks.
        closeListener = new Window.CloseListener() {
            @Override
            public void windowClose(final Window.CloseEvent e) {
                if (downloadFuture != null && !downloadFuture.isDone()) {
                    recordingDownloader.cancel(requestId.get());
                    if (zipFuture != null) {
                        zipFuture.cancel(true);
                    }
                    downloadCancelled.set(true);
                }
                // The bar is reset on every close, whether or not a download was running.
                progressBar.setValue(0F);
            }
        };
        this.confirmWindow.addCloseListener(closeListener);
    }

    /**
     * Ends its future in one of three ways: cancelled when the popup closed before it ran, set
     * when the zip succeeds, or failed with the zip error or any exception thrown here.
     * DownloadCallback then acts on that future.
     */
    private class DownloadTask implements Runnable {

        private final SettableFuture<Void> completion;

        DownloadTask(final SettableFuture<Void> completion) {
            this.completion = completion;
        }

        @Override
        public void run() {
            try {
                // The popup was closed before this task started, so nothing is downloaded.
                if (downloadCancelled.get()) {
                    completion.cancel(false);
                    return;
                }
                UiUtils.executeScript(ui, "return false;");

                zipFuture = recordingDownloader.downloadRecording(recordingId, requestId.get());
                // With the direct executor, the callback runs on whichever thread completes the
                // zip future.
                Futures.addCallback(zipFuture, new FutureCallback<String>() {
                    @Override
                    public void onSuccess(@Nullable final String path) {
                        // A null path completes the download without showing the ready state or
                        // enabling Save.
                        if (path == null) {
                            completion.set(null);
                            return;
                        }
                        showZipReady(path);
                        completion.set(null);
                    }

                    @Override
                    public void onFailure(@NotNull final Throwable error) {
                        completion.setException(error);
                    }
                }, MoreExecutors.directExecutor());
                // A close that came before zipFuture was assigned raised only the flag, because
                // the listener had no future to cancel yet. This second check cancels the zip in
                // that case.
                if (downloadCancelled.get()) {
                    zipFuture.cancel(true);
                }

                UiUtils.resumeUpdates(ui);
            } catch (final Exception e) {
                LOG.error("Creating trace recording download failed", e);
                completion.setException(e);
            }
        }

        /**
         * Measures the finished zip and enables Save. When the UI has no session, it raises the
         * cancel flag instead, so DownloadCallback removes the stored download. The size replaces
         * only the "calculating..." text: "Download size<br/><b>calculating...</b>" becomes the
         * same text with the formatted size in place of it.
         */
        private void showZipReady(final String path) {
            recordingDownloader.remove(requestId.get(), false);
            final long compressedBytes = new File(path).length();
            final VaadinSession session = ui.getSession();
            if (session == null) {
                downloadCancelled.set(true);
                return;
            }
            session.lock();
            try {
                downloadSizeLabel.setValue(downloadSizeLabel.getValue()
                    .replace("calculating...", UiUtils.formatSize(compressedBytes)));
                progressBar.setValue(1F);
                percentLabel.setValue("100%");

                progressBar.removeStyleName("hmq-trace-zip-in-progress");
                progressBar.addStyleName("hmq-trace-zip-successful");
                cancelButton.setCaption("Close");
                // The path is handed over only when a save starts. When the save finishes, the
                // close event is posted with the request id current at that moment, and
                // onPopupClosed then closes the window.
                pathDownloader.setListener(new PathFileDownloader.DownloadListener() {

                    @Override
                    public void onStart() {
                        pathDownloader.setFilePath(path);
                    }

                    @Override
                    public void onFinish() {
                        eventBus.postEvent(new StringValue(requestId.get()));
                    }
                });
                saveButton.setEnabled(true);
                ui.push();
            } finally {
                session.unlock();
            }
        }
    }

    /**
     * Holds the shared AtomicReference rather than a string, so each click uses the id of the
     * download running at that moment.
     */
    private static class DownloadClickListener implements Button.ClickListener {

        private final AtomicReference<String> requestId;
        private final CountingEventBus eventBus;
        private final RecordingDownloader recordingDownloader;

        DownloadClickListener(final AtomicReference<String> requestId,
                              final CountingEventBus eventBus,
                              final RecordingDownloader recordingDownloader) {
            this.requestId = requestId;
            this.eventBus = eventBus;
            this.recordingDownloader = recordingDownloader;
        }

        @Override
        public void buttonClick(final Button.ClickEvent event) {
            recordingDownloader.remove(requestId.get(), true);
            eventBus.postEvent(new StringValue(requestId.get()));
        }
    }
}
