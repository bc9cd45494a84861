/*
 * Reacts to the end of one recording download and returns its popup to an idle state. The future
 * it watches belongs to the download started by TraceDownloadPopup, and the callback runs on that
 * class's executor, not on the UI thread. On cancellation, or when the UI has been detached, it
 * drops the stored download for its request id. On any other failure it posts an event carrying
 * that id. Every path ends in restorePopup.
 */
package app.trace.popup;

import app.core.UiUtils;
import app.trace.io.DownloadStore;
import controlcenter.model.CountingEventBus;
import labels.NamedLink;
import ui.popup.ConfirmWindow;

import com.google.common.util.concurrent.FutureCallback;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadCallback implements FutureCallback<Object> {

    private static final Logger LOG = LoggerFactory.getLogger(DownloadCallback.class);

    private final Button button;
    private final ConfirmWindow confirmWindow;
    /**
     * Shared with TraceDownloadPopup, whose close listener sets it while a download is still
     * running.
     */
    private final AtomicBoolean cancelled;
    private final DownloadStore recordingDownloader;
    private final CountingEventBus eventBus;
    private final UI ui;
    private final String requestId;
    private final String recordingId;


    public DownloadCallback(
        @NotNull final Button button,
        @NotNull final ConfirmWindow confirmWindow,
        @NotNull final AtomicBoolean cancelled,
        @NotNull final DownloadStore recordingDownloader,
        @NotNull final CountingEventBus eventBus,
        @NotNull final UI ui,
        @NotNull final String requestId,
        @NotNull final String recordingId) {

        this.button = button;
        this.confirmWindow = confirmWindow;
        this.cancelled = cancelled;
        this.recordingDownloader = recordingDownloader;
        this.eventBus = eventBus;
        this.ui = ui;
        this.requestId = requestId;
        this.recordingId = recordingId;
    }

    /**
     * A successful zip is kept only while the popup is still live; otherwise the stored download
     * for this request is removed. The result value is not used.
     */
    @Override
    public void onSuccess(@Nullable final Object ignored) {
        if (cancelled.get()) {
            recordingDownloader.remove(requestId, true);
        } else if (!ui.isAttached()) {
            recordingDownloader.remove(requestId, true);
        }
        restorePopup();
    }

    /**
     * A cancelled future counts as a user cancel and is only logged at debug level. Any other
     * error is posted on the bus under this request id, so the popup can show the failure.
     */
    @Override
    public void onFailure(final Throwable throwable) {
        if (throwable instanceof CancellationException) {
            LOG.debug("Download of '{}' canceled ", recordingId);
            recordingDownloader.remove(requestId, true);
        } else {
            LOG.debug("Download of '{}' failed", recordingId, throwable);
            eventBus.postEvent(new NamedLink(requestId,
                "Please close popup, reload page and try again.",
                null));
        }
        restorePopup();
    }

    /**
     * UI changes from this background thread are made while holding the Vaadin session lock, and
     * are then pushed to the client. When the UI no longer has a session, nothing is restored.
     */
    private void restorePopup() {
        final VaadinSession session = ui.getSession();
        if (session != null) {
            session.lock();
            try {
                button.setEnabled(true);
                confirmWindow.removeStyleName("hmq-trace-download-popup-loading");
                UiUtils.executeScript(ui, "return;");
                ui.push();
            } finally {
                session.unlock();
            }
        }
    }

}
