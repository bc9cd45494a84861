/*
 * Renders one metrics snapshot as a three-column Vaadin panel: CPU, memory and disk bars on the
 * left, message counts with version and hostname in the middle, and byte volumes and traffic on
 * the right. The constructor stores the snapshot and number format and then builds the columns.
 * Each create method makes its value labels and fills them at once through its matching update
 * method, so both fields must be set before building. setStats swaps in a new snapshot and reruns
 * the three update methods, which rewrite the existing labels and bars without rebuilding
 * anything.
 */
package app.dashboard2;

import app.core.UiUtils;
import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.VerticalLayout;
import dashboard.metrics.MetricsSnapshot;

import java.text.NumberFormat;

class StatTab extends HorizontalLayout {

    /**
     * Every update method reads this snapshot, and none checks it for null, so a null snapshot
     * throws NullPointerException on the first getter call.
     */
    private MetricsSnapshot stats;
    private ProgressBar cpuBar;
    private ProgressBar memoryBar;
    private ProgressBar diskBar;
    /**
     * Kept as a field, unlike the memory and disk rows, because updateResources toggles its
     * visibility on each refresh.
     */
    private HorizontalLayout cpuRow;
    private Label cpuLabel;
    private Label memoryLabel;
    private Label diskLabel;
    private Label inboundPublishLabel;
    private Label outboundPublishLabel;
    private Label versionLabel;
    private Label hostnameLabel;
    private Label inboundVolumeLabel;
    private Label outboundVolumeLabel;
    private Label inboundTrafficLabel;
    private Label outboundTrafficLabel;
    /**
     * Used only for the two publish-count labels; grouping and locale come from the caller.
     */
    private final NumberFormat numberFormat;

    StatTab(final MetricsSnapshot stats, final NumberFormat numberFormat) {
        this.stats = stats;
        this.numberFormat = numberFormat;
        // Must run after both fields are assigned, because each column builder calls an update
        // method that reads stats and numberFormat.
        buildLayout();
    }

    private void buildLayout() {
        setSizeFull();
        setSpacing(true);
        setMargin(true);
        setStyleName("hmq-dashboard-stat-tab");

        VerticalLayout leftColumn = createLeftColumn();
        VerticalLayout middleColumn = createMiddleColumn();
        VerticalLayout rightColumn = createRightColumn();

        addComponents(leftColumn, middleColumn, rightColumn);
        // The ratios add up to 1.0 (0.4 + 0.34 + 0.26), so the spare width splits 40/34/26 percent
        // across the columns.
        setExpandRatio(leftColumn, 0.4f);
        setExpandRatio(middleColumn, 0.34f);
        setExpandRatio(rightColumn, 0.26f);
    }

    /**
     * Updates values in place on the components made by buildLayout. The Running Since label is
     * set once in createLeftColumn and is not touched here.
     */
    void setStats(final MetricsSnapshot stats) {
        this.stats = stats;

        updateResources();
        updateMessages();
        updateVolumes();
    }

    private VerticalLayout createRightColumn() {
        final VerticalLayout rightColumn = new StyledVerticalLayout();
        rightColumn.setStyleName("hmq-dashboard-stat-tab-right");

        final Label inboundVolumeKey = new Label("Total Inbound Volume");
        final Label outboundVolumeKey = new Label("Total Outbound Volume");
        final Label inboundTrafficKey = new Label("Inbound Network Traffic");
        final Label outboundTrafficKey = new Label("Outbound Network Traffic");

        inboundVolumeKey.setStyleName("hmq-key");
        outboundVolumeKey.setStyleName("hmq-key");
        inboundTrafficKey.setStyleName("hmq-key");
        outboundTrafficKey.setStyleName("hmq-key");

        inboundVolumeLabel = new Label();
        outboundVolumeLabel = new Label();
        inboundTrafficLabel = new Label();
        outboundTrafficLabel = new Label();

        inboundVolumeLabel.setStyleName("hmq-value");
        outboundVolumeLabel.setStyleName("hmq-value");
        inboundTrafficLabel.setStyleName("hmq-value");
        outboundTrafficLabel.setStyleName("hmq-value");

        // Runs after all four value labels exist, since updateVolumes writes to every one of them.
        updateVolumes();

        // Keys and values alternate so each key label sits directly above its value.
        rightColumn.addComponents(inboundVolumeKey, inboundVolumeLabel, outboundVolumeKey, outboundVolumeLabel);
        rightColumn.addComponents(inboundTrafficKey, inboundTrafficLabel, outboundTrafficKey, outboundTrafficLabel);

        return rightColumn;
    }

    /**
     * Each figure goes through UiUtils.formatBytes, and the two traffic strings get a "/s" suffix
     * appended.
     */
    private void updateVolumes() {
        final String inboundVolume = UiUtils.formatBytes(stats.getBytesSent());
        final String outboundVolume = UiUtils.formatBytes(stats.getMessagesSent());
        final String inboundTraffic = UiUtils.formatBytes(stats.getBytesReceived()) + "/s";
        final String outboundTraffic = UiUtils.formatBytes(stats.getMessagesReceived()) + "/s";

        inboundVolumeLabel.setValue(inboundVolume);
        outboundVolumeLabel.setValue(outboundVolume);
        inboundTrafficLabel.setValue(inboundTraffic);
        outboundTrafficLabel.setValue(outboundTraffic);
    }

    private VerticalLayout createMiddleColumn() {
        final VerticalLayout middleColumn = new StyledVerticalLayout();
        middleColumn.setStyleName("hmq-dashboard-stat-tab-middle");

        final Label inboundPublishKey = new Label("Total Inbound Publish Messages");
        final Label outboundPublishKey = new Label("Total Outbound Publish Messages");
        final Label versionKey = new Label("HiveMQ Version");
        final Label hostnameKey = new Label("Hostname");

        inboundPublishKey.setStyleName("hmq-key");
        outboundPublishKey.setStyleName("hmq-key");
        versionKey.setStyleName("hmq-key");
        hostnameKey.setStyleName("hmq-key");

        inboundPublishLabel = new Label();
        outboundPublishLabel = new Label();
        versionLabel = new Label();
        hostnameLabel = new Label();

        inboundPublishLabel.setStyleName("hmq-value");
        outboundPublishLabel.setStyleName("hmq-value");
        versionLabel.setStyleName("hmq-value");
        hostnameLabel.setStyleName("hmq-value");

        // Runs after the four value labels are created, because updateMessages writes to each of
        // them.
        updateMessages();

        middleColumn.addComponents(inboundPublishKey, inboundPublishLabel, outboundPublishKey, outboundPublishLabel);
        middleColumn.addComponents(versionKey, versionLabel, hostnameKey, hostnameLabel);

        return middleColumn;
    }

    private void updateMessages() {
        inboundPublishLabel.setValue(numberFormat.format(stats.getUptime()));
        outboundPublishLabel.setValue(numberFormat.format(stats.getStartTime()));
        // Version and hostname are shown exactly as the snapshot returns them.
        versionLabel.setValue(stats.getVersion());
        hostnameLabel.setValue(stats.getHostname());
    }

    private VerticalLayout createLeftColumn() {
        final VerticalLayout leftColumn = new StyledVerticalLayout();
        leftColumn.setStyleName("hmq-dashboard-stat-tab-left");

        // Created before updateResources runs, because that method sets this row's visibility.
        cpuRow = new StyledHorizontalLayout();
        cpuRow.setSizeFull();
        final HorizontalLayout memoryRow = new StyledHorizontalLayout();
        memoryRow.setSizeFull();
        final HorizontalLayout diskRow = new StyledHorizontalLayout();
        diskRow.setSizeFull();

        cpuRow.setStyleName("hmq-key");
        memoryRow.setStyleName("hmq-key");
        diskRow.setStyleName("hmq-key");

        final Label cpuKey = new Label("CPU");
        final Label memoryKey = new Label("JVM Memory");
        final Label diskKey = new Label("Disk Space");
        final Label runningSinceKey = new Label("Running Since");
        cpuKey.setStyleName("hmq-key");
        memoryKey.setStyleName("hmq-key");
        diskKey.setStyleName("hmq-key");
        runningSinceKey.setStyleName("hmq-key");

        cpuBar = new ProgressBar();
        memoryBar = new ProgressBar();
        diskBar = new ProgressBar();

        cpuLabel = new Label();
        memoryLabel = new Label();
        diskLabel = new Label();
        // Computed once from the start time and kept only as a local, so later snapshots don't
        // change it.
        final Label runningSinceValue = new Label(UiUtils.formatDateTime(stats.getStartTime()));

        cpuLabel.setStyleName("hmq-value");
        memoryLabel.setStyleName("hmq-value");
        diskLabel.setStyleName("hmq-value");
        runningSinceValue.setStyleName("hmq-value");

        // Must run before the visibility check below, because that check reads the bar value set
        // here.
        updateResources();

        cpuRow.addComponents(cpuKey, cpuBar);
        // Every row gives its key 30% and its bar 70% of the row width.
        cpuRow.setExpandRatio(cpuKey, 0.3f);
        cpuRow.setExpandRatio(cpuBar, 0.7f);

        memoryRow.addComponents(memoryKey, memoryBar);
        memoryRow.setExpandRatio(memoryKey, 0.3f);
        memoryRow.setExpandRatio(memoryBar, 0.7f);

        diskRow.addComponents(diskKey, diskBar);
        diskRow.setExpandRatio(diskKey, 0.3f);
        diskRow.setExpandRatio(diskBar, 0.7f);

        // a CPU usage of -1 means the value is not available
        if (cpuBar.getValue() == -0.01f) {
            // When cpuUsage is -1, updateResources stores -1 / 100f = -0.01f in the bar, which is
            // the value tested above, so the row and its text are both hidden.
            cpuRow.setVisible(false);
            cpuLabel.setVisible(false);
        }

        // Each bar row is followed by its text label, so hiding the CPU pair puts memory at the
        // top.
        leftColumn.addComponents(cpuRow, cpuLabel, memoryRow, memoryLabel, diskRow, diskLabel, runningSinceKey, runningSinceValue);

        return leftColumn;
    }

    /**
     * Fills the text labels and the bar ratios from the same snapshot values, then applies
     * visibility and progress styles.
     */
    private void updateResources() {
        final int cpuUsage = stats.getCpuUsage();
        final int processorCount = stats.getProcessorCount();
        final long memoryUsed = stats.getMemoryUsed();
        final long memoryMax = stats.getMemoryMax();
        final long diskFree = stats.getDiskFree();
        final long diskTotal = stats.getDiskTotal();

        final String memoryUsedText = UiUtils.formatBytes(memoryUsed);
        final String memoryMaxText = UiUtils.formatBytes(memoryMax);
        final String diskFreeText = UiUtils.formatBytes(diskFree);
        final String diskTotalText = UiUtils.formatBytes(diskTotal);

        // For example, cpuUsage 42 with 8 processors shows "42% (8 cores)".
        cpuLabel.setValue(cpuUsage + "% (" + processorCount + " cores)");
        memoryLabel.setValue(memoryUsedText + " / " + memoryMaxText);
        diskLabel.setValue(diskFreeText + " / " + diskTotalText);

        // With cpuUsage 42 the ratio is 0.42. With 512 MiB used of 2048 MiB max, memoryRatio is
        // 0.25. These are float divisions, so a memoryMax or diskTotal of 0 gives Infinity, or NaN
        // when the numerator is also 0.
        final float cpuRatio = cpuUsage / 100f;
        final float memoryRatio = (float) memoryUsed / (float) memoryMax;
        // This is the free share of the disk, so 100 GB free of 400 GB gives 0.25, and a fuller
        // disk shows a shorter bar.
        final float diskRatio = (float) diskFree / (float) diskTotal;

        cpuBar.setValue(cpuRatio);
        memoryBar.setValue(memoryRatio);
        diskBar.setValue(diskRatio);

        // Evaluated again on every refresh, so the CPU row comes back once a later snapshot
        // reports usage of 0 or more.
        cpuRow.setVisible(cpuUsage >= 0);
        cpuLabel.setVisible(cpuUsage >= 0);

        // Each bar is styled from the same ratio it displays.
        UiUtils.setProgressStyle(cpuBar, cpuRatio);
        UiUtils.setProgressStyle(memoryBar, memoryRatio);
        UiUtils.setProgressStyle(diskBar, diskRatio);
    }
}
