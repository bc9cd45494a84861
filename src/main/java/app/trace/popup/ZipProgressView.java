/*
 * Builds and updates the progress section of the download popup. It has a stats row for files,
 * uncompressed size and download size, an info row, and a progress bar with a percent label. Each
 * subscribed handler ignores events whose name differs from requestId. Matching events update the
 * widgets under the session lock and push them to the client. Copying fills the first half of the
 * bar and compression fills the second half. fileCount, totalSize and lastUpdate are shared by all
 * handlers, while the subclass sets requestId and reads the package-private widgets.
 */
package app.trace.popup;

import app.core.UiUtils;
import labels.MeasuredName;
import labels.RankedEntry;
import labels.RankedItem;
import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.Subscribe;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicReference;

public class ZipProgressView implements ZipProgressListener {

    private final UI ui;

    final HorizontalLayout progressRow;
    private final HorizontalLayout statsRow;
    final HorizontalLayout infoRow;
    private final Label requestingLabel;
    /**
     * Set in configureLayout to print no fraction digits, so 0.25 shows as "25%".
     */
    private final NumberFormat percentFormat;

    @VisibleForTesting
    final Label filesLabel;
    @VisibleForTesting
    final Label sizeLabel;
    final ProgressBar progressBar;
    final Label percentLabel;
    final Label downloadSizeLabel;
    final Label infoKey;
    final Label infoValue;
    final VerticalLayout statsPanel;

    /**
     * Set by handleCreated; while it is zero, handleUpdated returns early, so it never divides by
     * zero.
     */
    private int fileCount = 0;
    private long totalSize = 0L;
    /**
     * Throttles the dot animation in infoKey to one step per updateIntervalMs.
     */
    private long lastUpdate = System.currentTimeMillis();
    private final long updateIntervalMs = 500L;
    /**
     * Starts empty and is replaced by the subclass for each download; events are matched against
     * this value.
     */
    final AtomicReference<String> requestId;

    ZipProgressView(final UI ui) {
        this.ui = ui;
        this.requestId = new AtomicReference<>("");

        progressRow = new StyledHorizontalLayout();
        percentFormat = NumberFormat.getInstance();
        progressBar = new ProgressBar();
        percentLabel = new Label("<b>0%</b>", ContentMode.HTML);
        filesLabel = new Label("Files<br/>", ContentMode.HTML);
        sizeLabel = new Label("Uncompressed Size<br/>", ContentMode.HTML);
        downloadSizeLabel = new Label("Download size<br/><b>calculating...</b>", ContentMode.HTML);

        statsPanel = new StyledVerticalLayout();
        statsRow = new StyledHorizontalLayout();
        requestingLabel = new Label("Requesting Zip File...", ContentMode.HTML);
        infoRow = new StyledHorizontalLayout();
        infoKey = new Label("requesting...", ContentMode.HTML);
        infoValue = new Label("", ContentMode.HTML);

        configureLayout();
    }

    private void configureLayout() {
        percentFormat.setMaximumFractionDigits(0);

        progressRow.setSizeFull();
        statsPanel.setSizeFull();
        statsRow.setSizeFull();
        infoRow.setSizeFull();
        progressBar.setStyleName("hmq-trace-zip-progress");
        infoRow.setStyleName("hmq-trace-download-popup-info");
        infoKey.setStyleName("hmq-trace-download-popup-info-key");
        infoValue.setStyleName("hmq-trace-download-popup-info-value");
        progressRow.addComponents(progressBar, percentLabel);
        statsRow.addComponents(filesLabel, sizeLabel, downloadSizeLabel);
        infoRow.addComponents(infoKey, infoValue);
        statsPanel.addComponents(statsRow);

        // The bar takes 93% of the row's width and the percent label takes 7%.
        progressRow.setExpandRatio(progressBar, 0.93F);
        progressRow.setExpandRatio(percentLabel, 0.07F);

        statsRow.setExpandRatio(filesLabel, 0.25F);
        statsRow.setExpandRatio(sizeLabel, 0.45F);
        statsRow.setExpandRatio(downloadSizeLabel, 0.3F);

        infoRow.setExpandRatio(infoKey, 0.25F);
        infoRow.setExpandRatio(infoValue, 0.75F);

        progressBar.setIndeterminate(false);
    }

    /**
     * Does not clear fileCount or totalSize; the next handleCreated replaces them. startDownload
     * calls this while holding the session lock.
     */
    public void reset() {
        percentLabel.setValue("<b>0%</b>");
        percentLabel.setVisible(true);
        requestingLabel.setValue("Requesting Zip File...");
        infoKey.setValue("copying...");
        infoKey.removeStyleName("hmq-error-label");
        infoValue.setValue("Do not close this popup. Copying files may take some time.");
        showRequestTotals(false);
    }

    /**
     * Takes the file count from getCount and the total size from getTimestamp. If either is zero,
     * it returns before showing totals or pushing. lastUpdate is refreshed after the lock is
     * released, even when the UI has no session.
     */
    @Override
    @Subscribe
    public void handleCreated(final MeasuredName measuredName) {
        final VaadinSession session = ui.getSession();
        if (session != null) {
            session.lock();
            try {
                infoKey.setValue("requesting...");
                infoValue.setValue("");
                final String otherId = measuredName.getName();
                if (!requestId.get().equals(otherId)) {
                    return;
                }
                fileCount = measuredName.getCount();
                totalSize = measuredName.getTimestamp();
                if (fileCount == 0 || totalSize == 0L) {
                    return;
                }
                showRequestTotals(true);
                ui.push();
            } finally {
                session.unlock();
            }
        }
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * Always resets the bar to zero with the requesting style. With totals known, it shows "0 /
     * fileCount" and "0 / formatted total"; otherwise each stat shows "...".
     */
    private void showRequestTotals(final boolean isShow) {
        progressBar.setVisible(true);
        progressBar.removeStyleName("hmq-trace-zip-in-progress");
        progressBar.removeStyleName("hmq-trace-zip-successful");
        progressBar.addStyleName("hmq-trace-requesting-in-progress");
        progressBar.setValue(0.0F);
        if (isShow) {
            filesLabel.setValue("Files<br/><b>" + 0 + "</b> / <b>" + fileCount + "</b>");
            sizeLabel.setValue("Uncompressed Size<br/><b>" + 0 + "</b> / <b>"
                + UiUtils.formatSize(totalSize) + "</b>");
            downloadSizeLabel.setValue("Download size<br/><b>calculating...</b>");
        } else {
            filesLabel.setValue("Files<br/>... ");
            sizeLabel.setValue("Uncompressed Size<br/>... ");
            downloadSizeLabel.setValue("Download size<br/>... ");
        }
    }

    /**
     * Reads the rank as files still to copy. Example: fileCount 10, rank 4 and totalSize 1005 give
     * 6 files copied, a bar value of 6/10/2 = 0.3, and a copied size of (1005/10)*6 = 600, because
     * the integer division drops the remainder. These values are computed before taking the lock.
     */
    @Override
    @Subscribe
    public void handleUpdated(final RankedItem rankedItem) {
        final String otherId = rankedItem.getName();
        if (!requestId.get().equals(otherId)) {
            return;
        }
        if (fileCount == 0) {
            return;
        }
        final int filesCopied = fileCount - rankedItem.getRank();
        // copying covers the first half of the progress bar
        final float percentage = ((float) filesCopied) / fileCount / 2;
        final long sizeCopied = (totalSize / fileCount) * filesCopied;

        final VaadinSession session = ui.getSession();
        if (session != null) {
            session.lock();
            try {
                updateFileProgress(filesCopied, percentage, sizeCopied);
                ui.push();
            } finally {
                session.unlock();
            }
        }
    }

    /**
     * Once the interval has passed, the info text steps through "requesting.", "requesting..",
     * "requesting..." and back. Any other text, such as "copying...", restarts at "requesting.".
     */
    private void updateFileProgress(final int filesCopied,
                                    final float percentage,
                                    final long sizeCopied) {

        progressBar.setValue(percentage);
        progressBar.removeStyleName("hmq-trace-zip-in-progress");
        progressBar.addStyleName("hmq-trace-requesting-in-progress");
        filesLabel.setValue("Files<br/><b>" + filesCopied + "</b> / <b>" + fileCount + "</b>");
        sizeLabel.setValue("Uncompressed Size<br/><b>" + UiUtils.formatSize(sizeCopied) + "</b> / <b>"
            + UiUtils.formatSize(totalSize) + "</b>");
        downloadSizeLabel.setValue("Download size<br/><b>calculating...</b>");

        if (lastUpdate + updateIntervalMs < System.currentTimeMillis()) {
            final String key = infoKey.getValue();
            if (key.endsWith("g.")) {
                infoKey.setValue("requesting..");
            } else if (key.endsWith("g..")) {
                infoKey.setValue("requesting...");
            } else {
                infoKey.setValue("requesting.");
            }
            lastUpdate = System.currentTimeMillis();
        }
        percentLabel.setValue("<b>" + percentFormat.format(percentage * 100F) + "%</b>");
    }

    /**
     * Reads the rank as remaining work on a scale of 50. Rank 50 gives 0.5, rank 25 gives 0.25 +
     * 0.5 = 0.75, and rank 0 gives exactly 1.0.
     */
    @Override
    @Subscribe
    public void onCompressProgress(final RankedEntry popupEvent) {
        final String otherId = popupEvent.getName();
        if (!requestId.get().equals(otherId)) {
            return;
        }
        final int scale = 50;
        final int ratio = popupEvent.getRank();
        // compressing covers the second half of the progress bar
        final float remainPercent = (scale - ratio) / (scale * 1.0F) / 2;
        final float percentage = remainPercent + 0.5F;

        final VaadinSession session = ui.getSession();
        if (session != null) {
            session.lock();
            try {
                updateCompressProgress(percentage);
                ui.push();
            } finally {
                session.unlock();
            }
        }

    }

    private void updateCompressProgress(final float percentage) {
        progressBar.setValue(percentage);
        progressBar.removeStyleName("hmq-trace-requesting-in-progress");
        progressBar.addStyleName("hmq-trace-zip-in-progress");
        // The exact float comparison matches rank 0, because (50 - 0) / 50F / 2 + 0.5F is exactly
        // 1.0.
        if (percentage == 1F) {
            infoKey.setValue("ready for download");
        } else if (lastUpdate + updateIntervalMs < System.currentTimeMillis()) {
            // Uses the same dot cycle as the requesting phase, restarting from "compressing." when
            // the text is anything else.
            final String key = infoKey.getValue();
            if (key.endsWith("g.")) {
                infoKey.setValue("compressing..");
            } else if (key.endsWith("g..")) {
                infoKey.setValue("compressing...");
            } else {
                infoKey.setValue("compressing.");
            }
            lastUpdate = System.currentTimeMillis();
        }
        percentLabel.setValue("<b>" + percentFormat.format(percentage * 100F) + "%</b>");
    }


}
