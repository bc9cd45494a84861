/*
 * Builds the progress section of a backup popup and updates it from event-bus notifications about
 * one backup, identified by `backupId`. The constructor creates the labels, progress bar and rows.
 * `initLayout` styles and nests them, leaving `progressRow` and `infoRow` for a subclass to place.
 * `handleCreated` stores the file count and byte total and shows the download details.
 * `handleUpdated` turns the remaining-file rank into a fraction for the bar. Both handlers take
 * the Vaadin session lock and push, because they can run off the UI thread.
 */
package ui.backup;

import ui.common.SnapshotCallback;
import labels.MeasuredName;
import labels.RankedItem;
import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;
import app.core.UiUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.Subscribe;
import com.google.common.html.HtmlEscapers;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicReference;

public class BackupPopupBase implements SnapshotCallback {

    @NotNull
    protected final UI ui;

    /**
     * Starts empty and is set by a subclass; every handler compares the event name with it, so
     * events for other backups are dropped.
     */
    protected final AtomicReference<String> backupId;

    @VisibleForTesting
    @NotNull
    protected final Label fileNameLabel;

    @VisibleForTesting
    @NotNull
    final ProgressBar progressBar;

    @NotNull
    protected final HorizontalLayout progressRow;

    @NotNull
    protected final Label percentLabel;

    /**
     * shows download size
     */
    @NotNull
    protected final Label sizeLabel;

    @NotNull
    private final HorizontalLayout detailsRow;

    @NotNull
    private final Label requestLabel;

    @NotNull
    private final NumberFormat percentFormat;

    @NotNull
    protected final HorizontalLayout infoRow;

    /**
     * status text, e.g. preparing...
     */
    @NotNull
    protected final Label statusLabel;

    /**
     * last error, etc
     */
    @NotNull
    protected final Label infoLabel;

    /**
     * Set by subclasses; shown HTML-escaped in the details row once `handleCreated` has non-zero
     * counts.
     */
    protected String fileName = "";

    /**
     * Stays 0 until a matching created event arrives; while it is 0, `handleUpdated` ignores
     * updates, which also avoids dividing by zero.
     */
    private int totalFiles = 0;

    /**
     * Byte total, read from the created event's `getTimestamp` value and shown through
     * `UiUtils.formatBytes`.
     */
    private long totalSize = 0;

    private final long updateIntervalMillis = 500; //milliseconds

    /**
     * last time when request layout (progress bar) was updated
     */
    private long lastUpdateTime;

    @NotNull
    protected final VerticalLayout contentLayout;

    public BackupPopupBase(@NotNull final UI ui) {
        this.ui = ui;
        backupId = new AtomicReference<>("");

        this.progressRow = new StyledHorizontalLayout();

        this.percentFormat = NumberFormat.getInstance();
        this.progressBar = new ProgressBar();
        this.percentLabel = new Label("<b>0%</b>", ContentMode.HTML);
        this.fileNameLabel = new Label("Filename<br/>", ContentMode.HTML);
        this.sizeLabel = new Label("Download size<br/><b>calculating...</b>", ContentMode.HTML);

        this.contentLayout = new StyledVerticalLayout();
        this.detailsRow = new StyledHorizontalLayout();
        this.requestLabel = new Label("Requesting Backup File...", ContentMode.HTML);

        this.infoRow = new StyledHorizontalLayout();
        this.statusLabel = new Label("preparing...", ContentMode.HTML);
        this.infoLabel = new Label("", ContentMode.HTML);

        this.lastUpdateTime = System.currentTimeMillis();

        initLayout();
    }

    /**
     * Only `detailsRow` goes into `contentLayout` here; `progressRow` and `infoRow` are built but
     * must be added to a window by the subclass. The expand ratios give the bar 93% of its row and
     * the file name 70% of the details row.
     */
    private void initLayout() {

        // No fraction digits, so a progress of 0.427 is shown as "43%".
        percentFormat.setMaximumFractionDigits(0);

        progressRow.setSizeFull();
        contentLayout.setSizeFull();
        detailsRow.setSizeFull();
        infoRow.setSizeFull();

        progressBar.setStyleName("hmq-trace-zip-progress");
        infoRow.setStyleName("hmq-trace-download-popup-info");
        statusLabel.setStyleName("hmq-trace-download-popup-info-key");
        infoLabel.setStyleName("hmq-trace-download-popup-info-value");


        progressRow.addComponents(progressBar, percentLabel);
        detailsRow.addComponents(fileNameLabel, sizeLabel);

        infoRow.addComponents(statusLabel, infoLabel);

        contentLayout.addComponents(detailsRow);

        progressRow.setExpandRatio(progressBar, 0.93f);
        progressRow.setExpandRatio(percentLabel, 0.07f);

        detailsRow.setExpandRatio(fileNameLabel, 0.7f);
        detailsRow.setExpandRatio(sizeLabel, 0.3f);

        infoRow.setExpandRatio(statusLabel, 0.25f);
        infoRow.setExpandRatio(infoLabel, 0.75f);

        progressBar.setIndeterminate(false);
    }

    /**
     * Resets state a failed run may have left: it re-shows the percent label, removes the error
     * style and puts placeholders in the details row.
     */
    public void showPreparing() {

        percentLabel.setValue("<b>0%</b>");
        percentLabel.setVisible(true);
        requestLabel.setValue("Requesting Backup File...");

        statusLabel.setValue("preparing...");
        statusLabel.removeStyleName("hmq-error-label");
        infoLabel.setValue("Do not close this popup. Copying files may take some time.");

        updateDetails(false);
    }

    @Subscribe
    @Override
    public void handleCreated(@NotNull final MeasuredName channelSize) {

        String id = channelSize.getName();
        //wrong channel, popup listens for multiple channels
        if (!backupId.get().equals(id)) {
            return;
        }
        // These fields are overwritten even when the next check returns early, so a zero count
        // also blocks later progress updates.
        totalFiles = channelSize.getCount();
        totalSize = channelSize.getTimestamp();
        if (totalFiles == 0 || totalSize == 0) {
            return;
        }

        // Vaadin requires the session lock when components are changed from a background thread,
        // and `push` sends the change to the browser; without a session the UI is skipped.
        final VaadinSession session = ui.getSession();
        if (session != null) {
            session.lock();
            try {
                statusLabel.setValue("preparing...");
                infoLabel.setValue("");
                updateDetails(true);
                ui.push();
            } finally {
                session.unlock();
            }
        }
        // Restarts the 500 ms animation interval, measured from when the counts arrived.
        lastUpdateTime = System.currentTimeMillis();
    }

    @Subscribe
    @Override
    public void handleUpdated(@NotNull final RankedItem channelSize) {

        String id = channelSize.getName();
        //wrong channel, popup listens for multiple channels
        if (!backupId.get().equals(id)) {
            return;
        }
        if (totalFiles == 0) {
            return;
        }

        // The rank is read as the number of files still left, so with 10 files and rank 4 the
        // progress is (10 - 4) / 10 = 0.6, shown as "60%".
        final float progress = (float) (totalFiles - channelSize.getRank()) / (float) totalFiles;
        final VaadinSession session = ui.getSession();
        if (session != null) {
            session.lock();
            try {
                updateProgress(progress);
                ui.push();
            } finally {
                session.unlock();
            }
        }
    }

    /**
     * Always makes the bar visible, resets it to 0 and replaces any success style from a previous
     * run with the requesting style.
     */
    private void updateDetails(final boolean showDownloadDetails) {

        progressBar.setVisible(true);
        progressBar.removeStyleName("hmq-trace-zip-in-progress");
        progressBar.removeStyleName("hmq-backup-prepared-successful");
        progressBar.addStyleName("hmq-trace-requesting-in-progress");
        progressBar.setValue(0f);

        if (showDownloadDetails) {
            // The file name is escaped because the label renders HTML.
            fileNameLabel.setValue("Filename<br/><b>" + HtmlEscapers.htmlEscaper().escape(fileName) + "</b>");
            sizeLabel.setValue("Download size<br/><b>" + UiUtils.formatBytes(totalSize) + "</b>");
        } else {
            fileNameLabel.setValue("Filename<br/>... ");
            sizeLabel.setValue("Download size<br/>... ");
        }
    }

    private void updateProgress(final float progress) {

        progressBar.setValue(progress);
        progressBar.removeStyleName("hmq-trace-zip-in-progress");
        progressBar.addStyleName("hmq-trace-requesting-in-progress");

        final long currentTime = System.currentTimeMillis();
        // The dots change only when more than 500 ms have passed since the last change, so rapid
        // update events do not make the text flicker.
        if (lastUpdateTime + updateIntervalMillis < currentTime) {

            //poor man's loading animation
            final String value = statusLabel.getValue();
            // Cycles "preparing." → "preparing.." → "preparing..." → "preparing."; any other text,
            // such as "preparing...", falls into the last branch.
            if (value.endsWith("g.")) {
                statusLabel.setValue("preparing..");
            } else if (value.endsWith("g..")) {
                statusLabel.setValue("preparing...");
            } else {
                statusLabel.setValue("preparing.");
            }
            lastUpdateTime = currentTime;

        }
        percentLabel.setValue("<b>" + percentFormat.format(progress * 100) + "%</b>");
    }
}
