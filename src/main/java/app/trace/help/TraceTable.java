/*
 * Shows recordings as rows of a Vaadin grid, each with a state icon, a name link, formatted start
 * and end times, and per-row action buttons. The constructor stores its collaborators and then
 * builds every column once, so the column layout is fixed at construction. Each component column
 * calls a factory method per row, and those factories read the recording state to decide whether a
 * button is shown and active. setRecordings replaces all rows and remembers how many were passed
 * in.
 */
package app.trace.help;

import app.trace.ui.DeleteRecordingListener;

import app.trace.ui.StopTraceDialog;

import ui.buttons.ContentDownloadButton;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Link;
import com.vaadin.ui.UI;

import app.trace.io.RecordingDownloader;

import tracing.SeltaZa;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.tracing.RecordingState;

import tracing.SeltaZaService;

import controlcenter.model.CountingEventBus;

import responses.AppTimeZone;

public class TraceTable extends Grid<SeltaZa> {

    private static final Logger LOG = LoggerFactory.getLogger(TraceTable.class);
    /**
     * Starts at 0 and changes only in setRecordings.
     */
    private Integer recordingCount = 0;

    private final UI ui;
    private final SeltaZaService controller;
    private final CountingEventBus downloadService;
    private final RecordingDownloader statusContext;
    private final ListeningExecutorService executor;
    /**
     * Read once, when the columns are built, to decide whether a stop column exists at all.
     */
    private final boolean allowStop;

    public TraceTable(final boolean allowStop, final UI ui, final SeltaZaService controller,
                      final CountingEventBus downloadService,
                      final RecordingDownloader statusContext,
                      final ListeningExecutorService executor) {
        this.allowStop = allowStop;
        this.ui = ui;
        this.controller = controller;
        this.downloadService = downloadService;
        this.statusContext = statusContext;
        this.executor = executor;

        setSizeFull();
        // Must run after the fields are assigned, because createColumns reads allowStop and the
        // cell factories use ui, controller and the download collaborators.
        buildTable();
    }


    private void buildTable() {
        setStyleName("hmq-trace-table");
        createColumns();
    }

    private void createColumns() {
        addComponentColumn( recording -> createStatusButton(SeltaZaHelp.getRecordingState(recording)))
                .setCaption("State").setResizable(false).setSortable(false);

        addComponentColumn(recording -> createLink(recording))
                .setCaption("Name").setExpandRatio(34).setResizable(false).setSortable(false);

        // Each render converts the stored start time through AppTimeZone and formats it with a
        // 24-hour clock to whole seconds.
        addColumn(recording -> AppTimeZone.toDateTime(recording.getConfig().getStartTime())
               .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                .setCaption("Start").setExpandRatio(15).setResizable(false).setSortable(false);

        addColumn(recording -> AppTimeZone.toDateTime(recording.getConfig().getEndTime())
               .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                .setCaption("End").setExpandRatio(15).setResizable(false).setSortable(false);

        addComponentColumn(recording -> createDownloadButton(recording, SeltaZaHelp.getRecordingState(recording)))
                .setCaption("Actions").setExpandRatio(12).setResizable(false).setSortable(false);

        if(allowStop){
            addComponentColumn(recording -> createStopButton(recording))
                    .setCaption("").setExpandRatio(12).setResizable(false).setSortable(false);
        }

        // Without the stop column this column takes 24 instead of 12, so the two trailing columns
        // share the same width either way (12 + 12 = 24).
        addComponentColumn(recording -> createDeleteButton(recording))
                .setCaption("").setExpandRatio(allowStop ? 12 : 24).setResizable(false).setSortable(false);
    }

    public void setRecordings(@NotNull final Collection<SeltaZa> recordings){
        // A null collection fails here with a NullPointerException, before the count or the grid
        // items are touched.
        Preconditions.checkNotNull(recordings, "The Trace Map may never be null");
        recordingCount = recordings.size();
        setItems(recordings);
    }


    @VisibleForTesting
    @NotNull
    ContentDownloadButton createDownloadButton(final SeltaZa recording, final RecordingState state) {
       final ContentDownloadButton b = new ContentDownloadButton("download", recording, "hmq-table-button", ui, statusContext, executor, downloadService);
        // A WAITING recording still gets a button in its cell, but it is hidden and disabled;
        // every other state leaves it visible and usable.
        if (RecordingState.WAITING.equals(state)){
            b.setVisible(false);
            b.setEnabled(false);
        }

        return b;
    }

    @VisibleForTesting
    @Nullable
    Link createLink(final SeltaZa recording){

        final String encodedId;

        try {
            // Encoding keeps the name usable inside the URL fragment, e.g. "my trace" becomes
            // "my+trace". The encoded form is used both as the caption and as the id.
            encodedId = URLEncoder.encode(recording.getConfig().getName(), StandardCharsets.UTF_8.name());
        } catch (final UnsupportedEncodingException exception){
            LOG.debug("UTF-8 encoding not supported. ", exception);
            // Returning null means this row gets no link object.
            return null;
        }

        final Link link = new Link(encodedId,
                new ExternalResource("#!TraceDetails/view?id=" + encodedId));
        link.setStyleName("hmq-table-link-button");

        return link;
    }

    @VisibleForTesting
    @NotNull
    Button createDeleteButton(final SeltaZa recording){

        final Button b = new Button("delete");
        b.setIcon(FontAwesome.TIMES_CIRCLE);
        b.setStyleName("hmq-table-button");
        // The listener receives the recording of this row, so each delete button acts only on its
        // own row.
        final DeleteRecordingListener buttonListener = new DeleteRecordingListener(ui, controller, recording);
        b.addClickListener(buttonListener);

        return b;
    }

    @VisibleForTesting
    @NotNull
    Button createStopButton(final SeltaZa recording){
        final Button b = new Button("stop");
        b.setIcon(FontAwesome.STOP);
        b.setStyleName("hmq-table-button");

        // Only a RUNNING recording gets the stop dialog as its click listener. For any other state
        // the button is kept in the cell but hidden and disabled, so clicking is impossible.
        if(SeltaZaHelp.getRecordingState(recording).equals(RecordingState.RUNNING)){
            final StopTraceDialog buttonListener = new StopTraceDialog(ui, recording, controller);
            b.addClickListener(buttonListener);
        } else {
            b.setVisible(false);
            b.setEnabled(false);
        }

        return b;
    }

    @VisibleForTesting
    @NotNull
    Button createStatusButton(final RecordingState state){
        final Button b = new Button();
        b.setIcon(state.getIcon());
        // Disabled so it works purely as an indicator: the icon shows the state, and the label
        // appears as the description.
        b.setEnabled(false);
        b.setDescription(state.getLabel());
        b.setStyleName("hmq-table-button");

        return b;
    }

    /**
     * Size of the collection last given to setRecordings, or 0 if it was never called.
     */
    public Integer getRecordingCount() {
        return recordingCount;
    }
}
