package analytics;

import chart.ChartComponent;

import com.byteowls.vaadin.chartjs.config.PieChartConfig;
import com.byteowls.vaadin.chartjs.data.PieDataset;
import com.byteowls.vaadin.chartjs.options.InteractionMode;
import com.byteowls.vaadin.chartjs.options.Position;
import com.byteowls.vaadin.chartjs.options.Tooltips;
import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import minetra.BrabeVexReason;
import minetra.SlidingWindowStore;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.PostConstruct;

/**
 * An overview of total dropped messages of all types.
 */
public class MetricPieChart extends ChartComponent {

    // indexes into the slice color list
    private static final int INTERNAL_ERROR_INDEX = 0;
    /**
     * Same positions as the line chart's color order for each reason.
     */
    private static final int QUEUE_FULL_INDEX = 1;
    private static final int PREVENTED_INDEX = 2;
    private static final int MEMORY_EXCEEDED_INDEX = 3;
    private static final int CHANNEL_NOT_WRITABLE_INDEX = 4;
    private static final int PACKET_SIZE_INDEX = 5;

    // flag indicating that this graph was set visible at some point
    @VisibleForTesting
    boolean shown = false;
    private final List<String> colors;
    private PieDataset dataset;
    private long total = 0;
    private PieChartConfig config;
    private NumberFormat numberFormat;
    private Map<String, SlidingWindowStore> metricsByNode;
    private final List<Integer> hiddenSlices;

    /**
     * Construct a chart with the default size.
     */
    public MetricPieChart() {
        super();
        colors = new ArrayList<>();
        hiddenSlices = new ArrayList<>();
        this.setHeight(250, Unit.PIXELS);
        this.setWidth(450, Unit.PIXELS);
    }

    /** Use the provided locale for formatting the percentages of this chart. */
    public void setNumberFormatLocale(final Locale locale) {
        this.numberFormat = NumberFormat.getInstance(locale);
    }

    /** Registers the legend listener and applies the initial configuration. */
    @Override
    @PostConstruct
    public void initChart() {

        this.addLegendClickListener(
                (index, visibility, user) -> {
                    if (!visibility) {
                        // Boxed so that remove deletes the value instead of the element at that
                        // position. Indexes are slice positions, which depend on which reasons
                        // currently have a non-zero count.
                        hiddenSlices.add(Integer.valueOf(index));
                    } else {
                        hiddenSlices.remove(Integer.valueOf(index));
                    }
                });

        createConfig();
        configure(config);
    }

    /**
     * @return true if no metric exists in the data set
     */
    public boolean hasNoData() {
        // True before the first setMetrics and when every reason sums to zero.
        return dataset == null || dataset.getData() == null || dataset.getData().size() == 0;
    }

    /**
     * Set the metrics map and rebuild the data set.
     *
     * @param metricsByNode node -> metrics store mapping
     */
    public void setMetrics(final Map<String, SlidingWindowStore> metricsByNode) {
        // setNumberFormatLocale must have been called before this, as addSlice formats with
        // numberFormat.
        this.metricsByNode = metricsByNode;
        createConfig();
        // clear all colors, they will be repopulated for each new series and readded to the dataset
        colors.clear();
        // make only visible in the user interface once it has gotten data
        if (!shown) {
            shown = true;
            this.setVisible(true);
        }

        rebuildDataset();
        // These per-slice colors replace the defaults set in rebuildDataset, keeping each reason's
        // color independent of which slices are present.
        dataset.backgroundColor(colors.toArray(new String[0]));
        dataset.borderColor(colors.toArray(new String[0]));
        // set our new data to the config
        config.data().addDataset(dataset);
        // set the labels for the slices
        config.data().labelsAsList(dataset.getDataLabels());
        // rebuild the config and update the chart
        super.configure(config);
        super.update();
    }

    private void rebuildDataset() {
        dataset = new PieDataset();
        // no border
        dataset.borderWidth(0);
        dataset.borderColor(borderColors.toArray(new String[0]));
        dataset.backgroundColor(backgroundColors.toArray(new String[0]));

        // calculate total for %
        total = 0;
        // sum up the latest value of every history over all nodes
        for (final SlidingWindowStore windowStore : metricsByNode.values()) {

            // Sums the latest value of every history over all nodes, as the denominator for the
            // percentages. An empty history adds 0.
            total +=
                    windowStore.getQos0ChannelHistory().lastEntry() != null
                            ? windowStore.getQos0ChannelHistory().lastEntry().getValue()
                            : 0;
            total +=
                    windowStore.getExtensionPreventedHistory().lastEntry() != null
                            ? windowStore.getExtensionPreventedHistory().lastEntry().getValue()
                            : 0;
            total +=
                    windowStore.getInternalErrorHistory().lastEntry() != null
                            ? windowStore.getInternalErrorHistory().lastEntry().getValue()
                            : 0;
            total +=
                    windowStore.getClientQueueFullHistory().lastEntry() != null
                            ? windowStore.getClientQueueFullHistory().lastEntry().getValue()
                            : 0;
            total +=
                    windowStore.getQos0MemoryHistory().lastEntry() != null
                            ? windowStore.getQos0MemoryHistory().lastEntry().getValue()
                            : 0;
            total +=
                    windowStore.getMaxPacketSizeHistory().lastEntry() != null
                            ? windowStore.getMaxPacketSizeHistory().lastEntry().getValue()
                            : 0;
        }

        for (final BrabeVexReason reason : BrabeVexReason.getClientReasons()) {
            addSlice(reason);
        }
        dataset.hiddenSlices(hiddenSlices.toArray(new Integer[0]));
    }

    private void addSlice(final BrabeVexReason forReason) {
        final long toDisplay = sumForReason(forReason);
        // only add a slice if there is any data for this reason
        if (toDisplay != 0) {
            // e.g. 25 of 200 gives 12.5. 1 of 3 formats as 33.333 and is trimmed to 33.33.
            final String percentLabel =
                    numberFormat.format((double) (100L * toDisplay) / total);
            final String percentLabelTrimmed =
                    percentLabel.substring(
                            0, percentLabel.length() > 5 ? percentLabel.length() - 1 : percentLabel.length());
            dataset.addLabeledData(forReason.getDescription() + " (" + percentLabelTrimmed + "%) ", (double) toDisplay);
            addColor(forReason);
        }
    }

    private void addColor(final BrabeVexReason forReason) {
        switch (forReason) {
            case INTERNAL_ERROR:
                colors.add(sliceColors.get(INTERNAL_ERROR_INDEX));
                break;
            case CLIENT_MESSAGE_QUEUE_FULL:
                colors.add(sliceColors.get(QUEUE_FULL_INDEX));
                break;
            case EXTENSION_PREVENTED_INBOUND:
            case EXTENSION_PREVENTED_OUTBOUND:
                colors.add(sliceColors.get(PREVENTED_INDEX));
                break;
            case QOS_0_MEMORY_EXCEEDED:
                colors.add(sliceColors.get(MEMORY_EXCEEDED_INDEX));
                break;
            case QOS_0_CHANNEL_NOT_WRITABLE:
                colors.add(sliceColors.get(CHANNEL_NOT_WRITABLE_INDEX));
                break;
            case MAX_PACKET_SIZE_EXCEEDED:
                colors.add(sliceColors.get(PACKET_SIZE_INDEX));
                break;
            default:
                // no color for other reasons
        }
    }

    private long sumForReason(final BrabeVexReason forReason) {

        long result = 0;
        for (final String withKey : metricsByNode.keySet()) {
            final Map.Entry<Long, Long> lastEntryValue = lastEntryFor(metricsByNode.get(withKey), forReason);
            if (lastEntryValue != null) {
                result += lastEntryValue.getValue();
            }
        }

        return result;
    }

    /**
     * Returns null for reasons outside the switch, and also for an empty history, since lastEntry
     * returns null there. The inbound and outbound extension reasons read the same history.
     */
    @Nullable
    private Map.Entry<Long, Long> lastEntryFor(final SlidingWindowStore windowStore,
                                                      final BrabeVexReason fromReason) {
        switch (fromReason) {
            case INTERNAL_ERROR:
                return windowStore.getInternalErrorHistory().lastEntry();
            case CLIENT_MESSAGE_QUEUE_FULL:
                return windowStore.getClientQueueFullHistory().lastEntry();
            case EXTENSION_PREVENTED_INBOUND:
            case EXTENSION_PREVENTED_OUTBOUND:
                return windowStore.getExtensionPreventedHistory().lastEntry();
            case QOS_0_MEMORY_EXCEEDED:
                return windowStore.getQos0MemoryHistory().lastEntry();
            case QOS_0_CHANNEL_NOT_WRITABLE:
                return windowStore.getQos0ChannelHistory().lastEntry();
            case MAX_PACKET_SIZE_EXCEEDED:
                return windowStore.getMaxPacketSizeHistory().lastEntry();
            default:
                return null;
        }
    }

    private void createConfig() {
        config = new PieChartConfig();
        config
                .options()
                // enable to make the chart responsive to window resizes(true)
                .responsive(true)
                .numberFormatEnabled(true)
                .maintainAspectRatio(false) // to handle height and width of chart entirely
                .animation()
                .duration(0) // this disables animations
                .and()
                .legend()
                .display(true)
                .position(Position.RIGHT)
                .labels()
                .boxWidth(12)
                .fontSize(11)
                .padding(10)
                .and()
                .and()
                .hover()
                // no hovering animation for pie chart
                .animationDuration(0)
                .mode(InteractionMode.NEAREST)
                .intersect(false)
                .and()
                .tooltips()
                .backgroundColor("#4b4b4b")
                .mode(InteractionMode.DATASET)
                .position(Tooltips.PositionMode.AVERAGE)
                .intersect(false) // also hover between data points
                .and()
                .title()
                .display(false);
    }
}
