/*
 * Builds a download button whose clicks are handled by a TraceDownloadPopup for one recording. The
 * same popup object is also registered on the counting event bus, but only while the button is
 * attached, so the bus stops reaching it once the button leaves the UI.
 */
package ui.buttons;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

import app.trace.io.RecordingDownloader;

import tracing.SeltaZa;

import app.trace.popup.TraceDownloadPopup;

import controlcenter.model.CountingEventBus;

/**
 * Button that downloads a trace recording.
 */
public class ContentDownloadButton extends Button {


    private final CountingEventBus eventBus;
    /**
     * Kept so that detach unregisters the exact instance that attach registered.
     */
    private final TraceDownloadPopup listener;

    public ContentDownloadButton(final String caption, final SeltaZa seltaZa, final String style, final UI ui, final RecordingDownloader traceFileDownloader, final ListeningExecutorService downloadExecutorService, final CountingEventBus eventBus) {
        super(caption);
        this.eventBus = eventBus;
        setVisible(true);
        setStyleName(style);
        setIcon(FontAwesome.DOWNLOAD);
        listener = new TraceDownloadPopup(seltaZa, ui, traceFileDownloader, downloadExecutorService, eventBus);
        addClickListener(listener);
    }

    @Override
    public void attach() {
        eventBus.register(listener);
        super.attach();
    }

    @Override
    public void detach() {
        eventBus.unregister(listener);
        super.detach();
    }
}
