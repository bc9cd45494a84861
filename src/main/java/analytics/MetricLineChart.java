package analytics;

import chart.ChartComponent;

import app.core.UiUtils;

import controlcenter.model.ComponentEventBus;

import com.byteowls.vaadin.chartjs.config.LineChartConfig;
import com.byteowls.vaadin.chartjs.data.PointStyle;
import com.byteowls.vaadin.chartjs.data.TimeLineDataset;
import com.byteowls.vaadin.chartjs.options.InteractionMode;
import com.byteowls.vaadin.chartjs.options.Position;
import com.byteowls.vaadin.chartjs.options.Tooltips;
import com.byteowls.vaadin.chartjs.options.scale.Axis;
import com.byteowls.vaadin.chartjs.options.scale.LinearScale;
import com.byteowls.vaadin.chartjs.options.scale.TimeScale;
import com.byteowls.vaadin.chartjs.options.scale.TimeScaleOptions;
import com.byteowls.vaadin.chartjs.utils.Pair;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.Page;
import com.vaadin.ui.UI;

import config2.ConfigReader;

import minetra.BrabeVexReason;
import minetra.SlidingWindowStore;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

/**
 * Line chart that stacks the dropped-message counts of every client reason, summed over all nodes,
 * on one time axis.
 */
public class MetricLineChart extends ChartComponent {

    private static final int TICK_DIVISOR = 6; // number of ticks the chart will display on the x-axis
    private static final int LONG_SPAN_SECONDS = 300; // if the range of the data is longer than 5 minutes, we change
    // the scaling of the x-axis to minutes

    private final int maxSize;
    private long lastTimestamp;
    private LineChartConfig config;
    private final int plotInterval; // ticks will be spaced this many milliseconds apart
    private final long plotIntervalNanos;
    private int spanSeconds; // the x-axis range, in seconds
    private final List<String> labels; // this will hold a list of all the labels for the x-axis ticks
    private final List<TimeLineDataset> datasets;
    private final Map<String, Boolean> hiddenDatasets; // dataset key -> hidden state
    private Map<String, SlidingWindowStore> metricsByNode; // node -> sliding window store mapping
    private final ComponentEventBus registry;
    private UI ui;

    /**
     * Construct a line chart that plots metrics data for all dropped message reasons on one graph.
     */
    @Inject
    public MetricLineChart(final ConfigReader configReader, final ComponentEventBus registry) {
        this.registry = registry;

        this.maxSize = configReader.getInt("control-center.local.dropped.message.total.metric.map.max.size");
        this.plotInterval = configReader.getInt("control-center.dashboard.full_graph.plot_interval");
        // Multiply as long so large intervals don't overflow int, e.g. 5000 ms gives 5_000_000_000
        // ns.
        this.plotIntervalNanos = plotInterval * 1_000_000L;
        this.datasets = new ArrayList<>();
        this.labels = new ArrayList<>();
        this.hiddenDatasets = new HashMap<>();
    }

    /**
     * Make a current UI instance available for this component
     *
     * @param ui the current UI
     */
    public void setUi(final UI ui) {
        this.ui = ui;
    }

    /**
     * This method will sum up the corresponding values (with same timestamp) from all metric maps and put them into a
     * summed up map.
     */
    private ConcurrentSkipListMap<Long, Long> sumByReason(final BrabeVexReason reason) {

        // Values sharing a timestamp are added up across nodes, e.g. node A {t: 3} and node B {t:
        // 4} give {t: 7}; the skip-list keeps timestamps ascending for fillSeries.
        final ConcurrentSkipListMap<Long, Long> summed = new ConcurrentSkipListMap<>();
        ConcurrentMap<Long, Long> metricsMap;

        for (final String withKey : metricsByNode.keySet()) {
            metricsMap = metricsFor(metricsByNode.get(withKey), reason);
            // metricsFor returns null for reasons outside its switch, so such a reason fails here
            // with a NullPointerException.
            Preconditions.checkNotNull(metricsMap, "Metric map may never be null");
            for (final Long timeStamp : metricsMap.keySet()) {
                summed.merge(timeStamp, metricsMap.get(timeStamp), (v1, v2) -> v1 + v2);
            }
        }

        return summed;
    }

    /**
     * Returns null for any reason not listed. The inbound and outbound extension reasons both map
     * to the same history.
     */
    @Nullable
    private ConcurrentSkipListMap<Long, Long> metricsFor(final SlidingWindowStore windowStore,
                                                         final BrabeVexReason fromReason) {
        switch (fromReason) {
            case INTERNAL_ERROR:
                return windowStore.getInternalErrorHistory();
            case CLIENT_MESSAGE_QUEUE_FULL:
                return windowStore.getClientQueueFullHistory();
            case EXTENSION_PREVENTED_INBOUND:
            case EXTENSION_PREVENTED_OUTBOUND:
                return windowStore.getExtensionPreventedHistory();
            case QOS_0_MEMORY_EXCEEDED:
                return windowStore.getQos0MemoryHistory();
            case QOS_0_CHANNEL_NOT_WRITABLE:
                return windowStore.getQos0ChannelHistory();
            case MAX_PACKET_SIZE_EXCEEDED:
                return windowStore.getMaxPacketSizeHistory();
            default:
                return null;
        }
    }

    @Override
    public void detach() {
        registry.unregisterComponent(this);
        super.detach();
    }

    @Override
    public void attach() {
        // Register first so later resize events reach this chart. The width is set before
        // super.attach, and setUi must already have been called.
        registry.registerComponent(this);
        onBrowserResize(
                new Page.BrowserWindowResizeEvent(
                        ui.getPage(), ui.getPage().getBrowserWindowWidth(), ui.getPage().getBrowserWindowHeight()));
        super.attach();
    }

    /**
     * Sets the fixed height of the chart and remembers the visibility of datasets toggled via the legend.
     */
    @Override
    @PostConstruct
    public void initChart() {
        this.setHeight(330, Unit.PIXELS);
        // Records hidden = !visibility under the dataset key, so syncDatasets can restore it after
        // the config is rebuilt. The index must point at a LabeledDataset in the current config.
        this.addLegendClickListener(
                (index, visibility, user) -> {
                    final LabeledDataset labeledDataset =
                            (LabeledDataset) ((LineChartConfig) getConfig()).data().getDatasetAtIndex(index);
                    hiddenDatasets.put(labeledDataset.getKey(), !visibility);
                });
    }

    /**
     * When the user changes browser window dimensions, this method resizes the line chart to a corresponding width.
     *
     * @param event the event that has been produced
     */
    @Subscribe
    public void onBrowserResize(final Page.BrowserWindowResizeEvent event) {
        // The session is locked so the width change does not race with other access to this UI.
        // The finally block releases the lock even if setWidth throws.
        ui.getSession().lock();
        try {
            // Above 1360 px, 809 px of surrounding layout is subtracted, e.g. 1920 gives 1111. At
            // the threshold this gives 551, so the switch to the fixed 550 is nearly seamless.
            if (event.getWidth() > 1360) {
                // subtract the fixed widths of the surrounding layout
                this.setWidth(
                        event.getWidth()
                                - 15
                                - 190
                                - 74
                                - 500
                                - 30,
                        Unit.PIXELS);
            } else {
                this.setWidth(550, Unit.PIXELS);
            }
        } finally {
            ui.getSession().unlock();
        }
    }

    /**
     * Sets the metrics of all nodes and redraws the chart.
     */
    public void setMetrics(final Map<String, SlidingWindowStore> metricsByNode) {
        // lastTimestamp must be updated before rebuild, because fillSeries drops every point after
        // it.
        this.metricsByNode = metricsByNode;
        // get the latest timestamp, so that we know down to what point in time we need to generate data for the
        // datasets
        updateLastTimestamp();
        rebuild();
    }

    /**
     * Order matters: syncDatasets sets spanSeconds through updateLabels, and configureScales reads
     * it. A fresh config is built each time, while the dataset objects themselves persist.
     */
    private void rebuild() {
        createConfig();
        syncDatasets();
        configureScales();

        // we add our datasets to the datasets array in the vaadin-chartjs config
        for (final TimeLineDataset dataset : datasets) {
            config.data().addDataset(dataset);
        }
        // create labels corresponding to this data
        config.data().labelsAsList(labels);
        // configuration done, update the graph
        super.configure(config);
        super.update();
    }

    private void syncDatasets() {
        // TreeMap on the enum, so new datasets are created in the reasons' declaration order.
        final Map<BrabeVexReason, ConcurrentSkipListMap<Long, Long>> newDataSets = new TreeMap<>();
        TimeLineDataset dataset;

        // go through all client reasons and check against the currently present data sets
        for (final BrabeVexReason toDataset : BrabeVexReason.getClientReasons()) {

            final ConcurrentSkipListMap<Long, Long> dataSeries = sumByReason(toDataset);

            boolean addNew = true;
            dataset = new TimeLineDataset();
            // if we have existing data, check if we need to create a new dataset, and get the dataset corresponding
            // to the current metric to add new data to it
            for (final TimeLineDataset toCheck : datasets) {
                final LabeledDataset labeledDataset = (LabeledDataset) toCheck;
                final String key = labeledDataset.getKey();
                // Datasets are matched by their label text. An existing dataset keeps its points
                // and only gets newer ones appended.
                if (key.equals(toDataset.getDescription())) {
                    dataset = labeledDataset;
                    // The key was registered in hiddenDatasets when the dataset was created, so
                    // this lookup finds a value.
                    final boolean wasHidden = hiddenDatasets.get(key);
                    dataset.hidden(wasHidden);
                    addNew = false;
                    break;
                }
            }

            if (addNew) {
                // no data so far for it, create a new dataset
                newDataSets.put(toDataset, dataSeries);
            } else {
                fillDataset(dataSeries, dataset);
            }
        }
        addNewDatasets(newDataSets);
        // update labels once we have added the new set to make sure we use the freshest timestamps in our array as
        // the first/last element
        updateLabels(datasets.get(0));
    }

    private void addNewDatasets(
            final Map<BrabeVexReason, ConcurrentSkipListMap<Long, Long>> newDataSets) {
        // add the new ones to the datasets and the hiddenDataSets register with an initial visibility of visible
        if (!newDataSets.isEmpty()) {
            for (final Map.Entry<BrabeVexReason, ConcurrentSkipListMap<Long, Long>> newDataSet :
                    newDataSets.entrySet()) {
                final BrabeVexReason reason = newDataSet.getKey();
                // Registered before addDataSeries, because createDataset reads the hidden state
                // under this description.
                hiddenDatasets.put(reason.getDescription(), false);
                addDataSeries(newDataSet.getValue(), reason);
            }
        }
    }

    private void updateLabels(final TimeLineDataset toUpdate) {
        labels.clear();
        LocalDateTime firstAdded = null;
        LocalDateTime lastAdded = null;
        // if the basis dataset is null, we have no labels
        if (toUpdate != null) {
            final List<Pair<LocalDateTime, Double>> toUse = toUpdate.getData();
            // every point's time stamp becomes a label of the x-axis
            for (final Pair<LocalDateTime, Double> pair : toUse) {
                // pair.getFirst() and pair.first are the same timestamp of the pair.
                labels.add(pair.getFirst().toString());
                // track the first/last time stamp, given it, we can calculate the range in seconds, so that we can
                // scale the axis accordingly
                if (firstAdded == null) {
                    firstAdded = pair.first;
                }
                if (toUse.indexOf(pair) == toUse.size() - 1) {
                    lastAdded = pair.first;
                }
            }
        }
        // calculate the time span, to determine range of data set
        if (firstAdded != null && lastAdded != null) {
            // Span from the first to the last point, e.g. 12:00:00 to 12:10:00 gives 600. With no
            // points it falls back to 10 s.
            spanSeconds = (int) ChronoUnit.SECONDS.between(firstAdded, lastAdded);
        } else {
            spanSeconds = 10;
        }
    }

    /**
     * Uses the same color positions as the pie chart. The inbound and outbound extension reasons
     * share color 2.
     */
    private void addDataSeries(final Map<Long, Long> toAdd, final BrabeVexReason ofReason) {
        Pair<String, String> dataSetColors;
        switch (ofReason) {
            case INTERNAL_ERROR:
                dataSetColors = Pair.of(borderColors.get(0), backgroundColors.get(0));
                break;
            case CLIENT_MESSAGE_QUEUE_FULL:
                dataSetColors = Pair.of(borderColors.get(1), backgroundColors.get(1));
                break;
            case EXTENSION_PREVENTED_INBOUND:
            case EXTENSION_PREVENTED_OUTBOUND:
                dataSetColors = Pair.of(borderColors.get(2), backgroundColors.get(2));
                break;
            case QOS_0_MEMORY_EXCEEDED:
                dataSetColors = Pair.of(borderColors.get(3), backgroundColors.get(3));
                break;
            case QOS_0_CHANNEL_NOT_WRITABLE:
                dataSetColors = Pair.of(borderColors.get(4), backgroundColors.get(4));
                break;
            case MAX_PACKET_SIZE_EXCEEDED:
                dataSetColors = Pair.of(borderColors.get(5), backgroundColors.get(5));
                break;
            default:
                dataSetColors = null;
        }
        final TimeLineDataset dataSet = createDataset(ofReason.getDescription(), dataSetColors);
        fillSeries(toAdd, dataSet, earliestTimestamp(ofReason));
    }

    private long earliestTimestamp(final BrabeVexReason forReason) {
        // Smallest first timestamp of this reason over all nodes, or Long.MAX_VALUE if no node has
        // a history for it. Empty histories are skipped.
        return metricsByNode.values().stream()
                // extract the metrics map for the current event
                .map(w -> metricsFor(w, forReason))
                .filter(Objects::nonNull)
                .filter(m -> !m.isEmpty())
                .map(ConcurrentSkipListMap::firstKey)
                .reduce((first, second) -> first < second ? first : second)
                .orElse(Long.MAX_VALUE);
    }

    /**
     * Fill an existing dataset with the provided data.
     *
     * @param toDisplay        the map holding milliseconds since epoch as key and the absolute count of dropped
     *                         messages of the current dataset type as its
     *                         value
     * @param existingDataSet the dataset we want to add the data to
     */
    private void fillDataset(
            final ConcurrentSkipListMap<Long, Long> toDisplay, final TimeLineDataset existingDataSet) {
        final List<Pair<LocalDateTime, Double>> existingData = existingDataSet.getData();
        final long next;
        final long earliestTimeStamp =
                earliestTimestamp(BrabeVexReason.fromDescription(((LabeledDataset) existingDataSet).getKey()));
        boolean pad = true;
        // if we already have plots present, fill up, starting from the latest timestamp
        if (existingData != null) {
            final int currentSize = existingData.size();
            // Continue one interval after the last plotted point, e.g. a last point at 12:00:05
            // with 5000 ms continues at 12:00:10. An empty dataset starts at the earliest
            // timestamp.
            next =
                    currentSize == 0
                            ? earliestTimeStamp
                            : UiUtils.toEpochMillis(existingData.get(currentSize - 1).getFirst())
                            + plotInterval;

            // if the capacity is reached, remove the points older than the earliest timestamp
            if (dropOldPoints(existingData, currentSize, earliestTimeStamp) || toDisplay.size() <= maxSize) {
                // points were discarded or the new data is within capacity, so we append the data
                pad = true;
            } else {
                // nothing could be discarded and the new data is over capacity, so we skip this update
                pad = false;
            }

        } else { // without existing data, we start at the current earliest timestamp
            pad = true;
            next = earliestTimeStamp;
        }

        if (pad) {
            fillSeries(toDisplay, existingDataSet, next);
        }
    }

    /**
     * Only trims at or above maxSize. Points are scanned oldest first; those before
     * earliestTimeStamp are removed, and the scan stops at a point exactly on it. Returns whether
     * anything was removed.
     */
    private boolean dropOldPoints(
            final List<Pair<LocalDateTime, Double>> existingData,
            final int currentSize,
            final long earliestTimeStamp) {
        final List<Pair<LocalDateTime, Double>> toDiscard = new ArrayList<>();
        // if we are not under capacity, collect the points (sorted from oldest to newest) that are older than the
        // earliest timestamp

        if (currentSize > this.maxSize - 1) {
            for (final Pair<LocalDateTime, Double> point : existingData) {
                // Converts with the system default zone, so the comparison is in epoch
                // milliseconds against the history keys.
                final long pointTs = point.getFirst().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                if (pointTs < earliestTimeStamp) {
                    toDiscard.add(point);
                } else if (pointTs == earliestTimeStamp) {
                    // once we have hit the earliest, we stop adding.
                    break;
                }
            }
        }

        // we found points that can be discarded
        if (!toDiscard.isEmpty()) {
            for (final Pair<LocalDateTime, Double> toRemove : toDiscard) {
                existingData.remove(toRemove);
            }
            return true;
        }
        return false;
    }

    private void fillSeries(
            final Map<Long, Long> toDisplay, final TimeLineDataset existingDataSet, long nextTimeStamp) {
        if (toDisplay.isEmpty()) {
            return;
        }
        // pad with empty points from the next timestamp up to the first available timestamp, to make sure the x-axis
        // positions between the datasets match
        // calculate the number of blanks necessary
        LocalDateTime nextAdded = UiUtils.toLocalDateTime(nextTimeStamp);
        final Iterator<Long> timeStampsIterator = toDisplay.keySet().iterator();
        // Leading null points fill the gap up to the first key, e.g. next 12:00:05, first key
        // 12:00:20 and 5000 ms give 3 blanks (05, 10, 15). A first key before next gives none, and
        // an empty map adds nothing.
        final int numberBlanks = (int) ((timeStampsIterator.next() - nextTimeStamp) / plotInterval);
        for (int i = 0; i < numberBlanks; i++) {
            existingDataSet.addData(nextAdded, null);
            // add as much wall clock time as one time step on the chart, to be on track with the timestamp for the
            // next tick
            nextAdded = nextAdded.plusNanos(plotIntervalNanos);
        }

        // for each new data point only add if it is in the required timestamp range we calculated for this plot and
        // not after the last timestamp. if the timestamp of the current point is not consecutive to our
        // last entry, fill with blanks
        long maxForDataSet = 0;
        LocalDateTime nextTimeStampAsDate;
        // Keys arrive ascending, so points before nextTimeStamp were already plotted and are
        // skipped, and the first key past lastTimestamp ends the loop.
        for (final Map.Entry<Long, Long> entry : toDisplay.entrySet()) {
            final long currentKey = entry.getKey();
            final long currentValue = entry.getValue();
            // highest value seen in this series
            maxForDataSet = Math.max(currentValue, maxForDataSet);
            // only add if it is in the required timestamp range
            if (currentKey >= nextTimeStamp) {
                // dont add to the future
                if (currentKey <= lastTimestamp) {
                    nextTimeStampAsDate = UiUtils.toLocalDateTime(currentKey);
                    // if the current point is not consecutive to our last entry, fill with blanks up to the next
                    // timestamp
                    if (nextTimeStampAsDate.equals(nextAdded)) {
                        // add the new data point
                        existingDataSet.addData(nextAdded, (double) currentValue);
                        // add as much wall clock time as one time step on the chart, to be on track with the timestamp
                        // for the next tick
                        nextAdded = nextAdded.plusNanos(plotIntervalNanos);
                    } else {
                        // Keys must lie on the grid of nextTimeStamp plus whole multiples of
                        // plotInterval, or this loop never finds a match.
                        while (!nextTimeStampAsDate.equals(nextAdded)) {
                            existingDataSet.addData(nextAdded, null);
                            // add as much wall clock time as one time step on the chart, to be on track with the
                            // timestamp for the next tick
                            nextAdded = nextAdded.plusNanos(plotIntervalNanos);
                        }
                        // the date is matching now, so add the new data point and carry on
                        existingDataSet.addData(nextAdded, (double) currentValue);
                        // add as much wall clock time as one time step on the chart, to be on track with the timestamp
                        // for the next tick
                        nextAdded = nextAdded.plusNanos(plotIntervalNanos);
                    }
                } else {
                    // any point after is timestamp we consider invalid for this chart
                    break;
                }
            }
        }
    }

    /**
     * Updates the last timestamp to the earliest of the latest timestamps of all histories, at most the current time.
     */
    private void updateLastTimestamp() {
        // Result is the minimum of now and the last key of every non-empty history on every node,
        // e.g. histories ending at 12:00:10 and 12:00:05 give 12:00:05. Points newer than the
        // slowest history are not drawn.
        long currentLatest = System.currentTimeMillis(); // initialize it with the current time in ms
        for (final SlidingWindowStore windowsStore : metricsByNode.values()) {
            if (windowsStore.getInternalErrorHistory().size() > 0) {
                currentLatest =
                        windowsStore.getInternalErrorHistory().lastKey() < currentLatest
                                ? windowsStore.getInternalErrorHistory().lastKey()
                                : currentLatest;
            }

            if (windowsStore.getClientQueueFullHistory().size() > 0) {
                currentLatest =
                        windowsStore.getClientQueueFullHistory().lastKey() < currentLatest
                                ? windowsStore.getClientQueueFullHistory().lastKey()
                                : currentLatest;
            }

            if (windowsStore.getExtensionPreventedHistory().size() > 0) {
                currentLatest =
                        windowsStore.getExtensionPreventedHistory().lastKey() < currentLatest
                                ? windowsStore.getExtensionPreventedHistory().lastKey()
                                : currentLatest;
            }

            if (windowsStore.getQos0MemoryHistory().size() > 0) {
                currentLatest =
                        windowsStore.getQos0MemoryHistory().lastKey() < currentLatest
                                ? windowsStore.getQos0MemoryHistory().lastKey()
                                : currentLatest;
            }

            if (windowsStore.getQos0ChannelHistory().size() > 0) {
                currentLatest =
                        windowsStore.getQos0ChannelHistory().lastKey() < currentLatest
                                ? windowsStore.getQos0ChannelHistory().lastKey()
                                : currentLatest;
            }

            if (windowsStore.getMaxPacketSizeHistory().size() > 0) {
                currentLatest =
                        windowsStore.getMaxPacketSizeHistory().lastKey() < currentLatest
                                ? windowsStore.getMaxPacketSizeHistory().lastKey()
                                : currentLatest;
            }
        }
        lastTimestamp = currentLatest;
    }

    private TimeLineDataset createDataset(
            final String dataSetName, final Pair<String, String> colors) {
        // Registers the new dataset in datasets as a side effect. Points are invisible (radius 0)
        // until hovered.
        final LabeledDataset dataset = new LabeledDataset(dataSetName, colors);
        // point styling of the data set
        dataset
                .pointStyle(PointStyle.circle)
                .pointRadius(0)
                .borderWidth(2)
                .pointHoverRadius(3)
                .pointHoverBorderWidth(2)
                .pointHoverBorderColor(colors.first)
                .pointHoverBackgroundColor(colors.second)
                .hidden(hiddenDatasets.get(dataSetName));

        datasets.add(dataset);
        return dataset;
    }

    private void createConfig() {
        config = new LineChartConfig();
        // spanGaps draws the line across the null padding points, and tension 0 keeps segments
        // straight.
        config
                .options()
                .responsive(true)
                .spanGaps(true)
                .numberFormatEnabled(true)
                .maintainAspectRatio(false)
                .elements()
                .line()
                .tension(0.)
                .borderWidth(2)
                .and()
                .and()
                .animation()
                .duration(0)
                .and() // this disables animations
                .legend()
                .display(true)
                .position(Position.RIGHT)
                .labels()
                .boxWidth(12)
                .and()
                .and()
                .hover()
                .mode(InteractionMode.INDEX)
                .intersect(false) // also hover between data points
                .and()
                .tooltips()
                .backgroundColor("#4b4b4b")
                .position(Tooltips.PositionMode.NEAREST)
                .mode(InteractionMode.INDEX) // will show the tooltip for all points at the same index i.e. time-point
                .intersect(false) // also hover between data points
                .and()
                .title()
                .display(false);
    }

    private void configureScales() {
        // calculate the plot intervals between each tick for the x-axis range we are plotting
        final int tickInterval = spanSeconds / TICK_DIVISOR;
        // if we don't have minute ticks, the minuteTicks value will just be 0
        final int minuteTicks = tickInterval / 60;
        // we want to scale the x-axis in minutes if we have a span of more than LONG_SPAN_SECONDS seconds
        final boolean inMinutes = spanSeconds > LONG_SPAN_SECONDS;
        // if our time range is more than LONG_SPAN_SECONDS seconds
        final int stepSize = inMinutes ? minuteTicks : tickInterval;

        final TimeScale scaleX =
                new TimeScale()
                        .time()
                        .stepSize(stepSize)
                        .unit(inMinutes ? TimeScaleOptions.Unit.MINUTE : TimeScaleOptions.Unit.SECOND)
                        .tooltipFormat("HH:mm:ss")
                        .displayFormats()
                        .second("HH:mm:ss")
                        .minute("HH:mm")
                        .and()
                        .and()
                        .display(true)
                        .ticks()
                        .autoSkip(false)
                        .and()
                        .gridLines()
                        .display(false)
                        .and()
                        .scaleLabel()
                        .display(true)
                        .and();

        // stacked y-axis starting at zero
        final LinearScale scaleY = new LinearScale();
        scaleY.display(true);
        // Stacked, so the reason datasets are drawn on top of each other rather than overlaid.
        scaleY.stacked(true);
        scaleY.ticks().beginAtZero(true).min(0).suggestedMax(12).padding(10);
        config.options().scales().add(Axis.X, scaleX).add(Axis.Y, scaleY);
    }

    // wrapper class to wrap datasets for metrics live graphs, with the additional possibility of identifying each
    // dataset by its metrics type
    static class LabeledDataset extends TimeLineDataset {

        private final String key;

        private LabeledDataset(final String key, final Pair<String, String> colors) {
            super.label(key);
            super.borderColor(colors.first);
            super.backgroundColor(colors.second);
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
