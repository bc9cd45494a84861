/*
 * Draws a line chart of metric values over time, either as one series from the samples map (metric
 * "Cluster Nodes") or as one series per node fetched from the dashboard. Each refresh call stores
 * the new inputs and builds a fresh chart configuration. It appends only the samples newer than
 * each kept series' last point, drops old points and departed nodes, recomputes the x-axis labels
 * and tick step, and returns the sum of the latest values. Series objects, their hidden flags and
 * their color pairs persist between refreshes, while the configuration is rebuilt each time.
 * Window resize events from the event bus change the width while the session lock is held.
 */
package app.dashboard2;

import chart.ChartComponent;
import controlcenter.model.ComponentEventBus;
import controlcenter.model.ResizedWindowEvent;
import dashboard.metrics.MetricsHistory;
import app.core.UiUtils;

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
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.UI;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class TimeSeriesChart extends ChartComponent {
    /**
     * The shown time range is divided by this to get the tick step, so about six ticks span the x
     * axis.
     */
    private static final int TICK_DIVISOR = 6;
    /**
     * Ranges longer than this many seconds switch the x axis to whole-minute ticks.
     */
    private static final int MINUTE_RANGE_SECONDS = 300;

    /**
     * Point count at which a kept series starts dropping points older than the dashboard's
     * earliest timestamp.
     */
    private final int maxPoints;
    private final String borderColor;
    private final String backgroundColor;
    private final String metric;
    private final ControlCenterDashboard dataSource;
    private final ComponentEventBus registry;
    private final UI ui;
    /**
     * Spacing between consecutive chart points; all padding and appending advances by this amount.
     */
    private final int stepMillis;
    private final long stepNanos;

    /**
     * Timestamp strings of the first series, rebuilt on each refresh and handed to the chart
     * config.
     */
    private final List<String> labels;
    /**
     * Series kept across refreshes so that each refresh only appends new points; every element is
     * a NodeDataset.
     */
    private final List<TimeLineDataset> datasets;
    /**
     * Hidden flag per series key, copied back into the series on each rebuild so legend toggles
     * survive refreshes.
     */
    private final Map<String, Boolean> hiddenByKey;
    /**
     * Color pairs given to node series, released again when their node disappears.
     */
    private final List<Pair<String, String>> usedColorPairs;

    /**
     * Latest node histories and cluster samples, replaced by every refresh call before rebuilding.
     */
    private Map<String, MetricsHistory> nodes;
    private ConcurrentSkipListMap<Long, Long> samples;

    /**
     * Sum of the last value of every series from the latest rebuild.
     */
    private long total;
    /**
     * Seconds between the first and last point of the first series, or 10 when there is none;
     * drives the x-axis tick unit.
     */
    private int rangeSeconds;

    /**
     * Replaced by a fresh configuration on each rebuild.
     */
    private LineChartConfig config;

    /**
     * colorIndex picks the border and background colors for the cluster series. initChart runs
     * here and calls onResize, which locks the UI session, so ui must already have a session.
     */
    public TimeSeriesChart(int maxPoints, int colorIndex, String metric, ControlCenterDashboard dataSource, ComponentEventBus registry,
                           UI ui, int stepMillis) {
        this.maxPoints = maxPoints;
        this.borderColor = borderColors.get(colorIndex);
        this.backgroundColor = backgroundColors.get(colorIndex);
        this.metric = metric;
        this.dataSource = dataSource;
        this.registry = registry;
        this.ui = ui;
        this.stepMillis = stepMillis;
        // The long literal makes the product a long, so 1000 ms gives 1000000000 ns without int
        // overflow; plusNanos needs this form.
        this.stepNanos = stepMillis * 1000000L;

        this.datasets = new ArrayList<>();
        this.labels = new ArrayList<>();
        this.usedColorPairs = new ArrayList<>();
        this.hiddenByKey = new HashMap<>();

        initChart();
    }

    /**
     * Stops bus events from reaching this chart once it leaves the UI.
     */
    @Override
    public void detach() {
        registry.unregisterComponent(this);
        super.detach();
    }

    /**
     * Registers for resize events and applies the current browser width at once, so the size
     * matches the window before any resize event arrives.
     */
    @Override
    public void attach() {
        registry.registerComponent(this);
        this.onResize(new ResizedWindowEvent(ui.getPage(), ui.getPage().getBrowserWindowWidth(), ui.getPage().getBrowserWindowHeight()));
        super.attach();
    }

    @Override
    public void initChart() {
        setHeight(330.0F, Sizeable.Unit.PIXELS);
        onResize(new ResizedWindowEvent(ui.getPage(), ui.getPage().getBrowserWindowWidth(), ui.getPage().getBrowserWindowHeight()));
        // Stores the negation of the reported hidden flag under the clicked series' key; the next
        // rebuild copies it back into the series. The cast relies on every series being a
        // NodeDataset.
        addLegendClickListener((datasetIndex, hidden, overlayVisible) -> {
            NodeDataset hiddenDataset = (NodeDataset) ((LineChartConfig) getConfig()).data().getDatasetAtIndex(datasetIndex);
            hiddenByKey.put(hiddenDataset.getKey(), !hidden);
        });
    }

    /**
     * Above 1360 px the width is 55 percent of the window less 291 px, minus 30. For example, 1920
     * gives (1629 * 0.55) - 30 = 865.95, cast to 865. Narrower windows get a fixed 560 px. The
     * session lock is released in finally even if setWidth throws.
     */
    @Subscribe
    public void onResize(final @NotNull ResizedWindowEvent event) {
        Preconditions.checkNotNull(event, "Resize event must never be null");

        ui.getSession().lock();
        try {
            if (event.getWidth() > 1360) {
                int clientWidth = event.getWidth() - 15 - 190 - 74 - 12;
                setWidth((int) ((clientWidth * 0.55) - 30.0), Sizeable.Unit.PIXELS);
            } else {
                setWidth(560.0F, Sizeable.Unit.PIXELS);
            }
        } finally {
            ui.getSession().unlock();
        }
    }

    /**
     * Returns the sum of the last value of each series; for the Connections metric this sum is
     * also pushed to the dashboard.
     */
    public long refresh(ConcurrentSkipListMap<Long, Long> samples, Map<String, MetricsHistory> clstrRetained) {
        this.nodes = clstrRetained;
        this.samples = samples;

        rebuild();

        return total;
    }

    private void rebuild() {
        // Must come first, because it replaces config and every later step writes into the new
        // one.
        configureOptions();

        total = 0;

        // The Cluster Nodes metric plots the samples map as one series; every other metric plots
        // one series per node.
        if (metric.equals("Cluster Nodes")) {
            buildClusterNodes();
        } else {
            buildConnections();
        }

        // Must follow the build step, because it reads rangeSeconds, which fillLabels sets.
        configureScales();

        if (metric.equals("Connections")) {
            dataSource.setLastUpdate(total);
        }

        // Every kept series is added again, since the previous config was discarded.
        for (TimeLineDataset dataset : datasets) {
            config.data().addDataset(dataset);
        }

        config.data().labelsAsList(labels);

        super.configure(config);
        super.update();
    }

    /**
     * On the first call the single series is created visible; later calls reuse it and reapply the
     * legend's hidden flag. total becomes its last value, or 0 when it has no points.
     */
    private void buildClusterNodes() {
        TimeLineDataset dataset;
        if (datasets.isEmpty()) {
            hiddenByKey.put(metric, false);
            dataset = createDataset(metric, Pair.of(borderColor, backgroundColor));
        } else {
            dataset = datasets.get(0);
            dataset.hidden(hiddenByKey.get(metric));
        }
        fillFromMap(samples, dataset);
        fillLabels(dataset);

        total = dataset.getData().size() == 0 ? 0 : dataset.getData().get(dataset.getData().size() - 1).getSecond().longValue();
    }

    private void buildConnections() {
        // Taken before stale series are removed; it offsets the color choice for new series.
        int initialSize = datasets.size();

        removeStaleDatasets(datasets);

        // New nodes are gathered here rather than created at once, so they can be added in order
        // of their first timestamp.
        Map<String, Map<Long, Long>> created = new HashMap<>();
        for (MetricsHistory history : nodes.values()) {
            String key = history.getNodeId();
            ConcurrentSkipListMap<Long, Long> data = dataSource.getNodeSeries(history, metric);

            NodeDataset dataset = null;
            boolean create = true;
            // Linear search by node id; a match has new points appended and its last value added
            // to total.
            for (TimeLineDataset tlDataset : datasets) {
                NodeDataset nDataset = (NodeDataset) tlDataset;
                String nDatasetKey = nDataset.getKey();
                if (nDatasetKey.equals(key)) {
                    dataset = nDataset;
                    dataset.hidden(hiddenByKey.get(nDatasetKey));
                    create = false;
                    break;
                }
            }
            if (create) {
                created.put(key, data);
            } else {
                fillFromMap(data, dataset);
                total += dataset.getData().size() == 0 ? 0 : dataset.getData().get(dataset.getData().size() - 1).getSecond().longValue();

            }
        }
        addNodeDatasets(initialSize, created);

        // With no datasets, the labels are cleared and the default range is used.
        TimeLineDataset firstDataset = datasets.isEmpty() ? null : datasets.get(0);
        fillLabels(firstDataset);
    }

    /**
     * Creates one series per new node, ordered by the earliest timestamp in its data, with count
     * numbering them from 1 for the color choice. Each new key starts visible, and its last value,
     * with null taken as 0, is added to total. An empty map adds nothing.
     */
    private void addNodeDatasets(int initialSize, Map<String, Map<Long, Long>> data) {
        int count = 0;
        if (!data.isEmpty()) {
            // The comparator never returns 0, so nodes with equal first timestamps are all kept
            // instead of being merged as duplicate keys.
            Map<String, Map<Long, Long>> sorted = new TreeMap<>(new FirstTimestampComparator<>(data));
            sorted.putAll(data);
            for (Map.Entry<String, Map<Long, Long>> entry : sorted.entrySet()) {
                hiddenByKey.put(entry.getKey(), false);
                count++;
                TimeLineDataset dataset = createSeries(count, initialSize, entry.getKey(), entry.getValue());

                total += dataset.getData().size() == 0 ? 0 : Objects.requireNonNullElse(dataset.getData()
                        .get(dataset.getData().size() - 1).getSecond(), 0.0).longValue();
            }
        }
    }

    /**
     * Rebuilds labels from the given series and measures its span from first to last point; for
     * example, points at 12:00:00 and 12:05:00 give 300 seconds.
     */
    private void fillLabels(TimeLineDataset dataset) {
        labels.clear();
        LocalDateTime min = null;
        LocalDateTime max = null;
        if (dataset != null) {
            List<Pair<LocalDateTime, Double>> data = dataset.getData();
            for (Pair<LocalDateTime, Double> sample : data) {
                labels.add(sample.getFirst().toString());
                if (min == null) {
                    min = sample.first;
                }
                // A point counts as last when its index equals the last index, so max ends as the
                // final point's time.
                if (data.indexOf(sample) == data.size() - 1) {
                    max = sample.first;
                }
            }
        }

        // This value is used as a hint to determine how the bottom scale is rendered.
        if (min != null && max != null) {
            rangeSeconds = (int) ChronoUnit.SECONDS.between(min, max);
        } else {
            rangeSeconds = 10;
        }
    }

    /**
     * Drops series whose key is no longer among the current nodes and releases their color pair.
     * Removal goes through the iterator, so the list can change while it is being walked.
     */
    private void removeStaleDatasets(List<TimeLineDataset> existing) {
        Iterator<TimeLineDataset> it = existing.iterator();
        while (it.hasNext()) {
            NodeDataset dataset = (NodeDataset) it.next();
            String key = dataset.getKey();
            if (!nodes.containsKey(key)) {
                it.remove();
                usedColorPairs.remove(dataset.getColors());
            }
        }
    }

    /**
     * New series are filled from the dashboard's earliest timestamp, so they line up with the
     * other series.
     */
    private @NotNull TimeLineDataset createSeries(int count, int initialSize, String key, Map<Long, Long> data) {
        TimeLineDataset dataset = createDataset(key, nextColorPair(initialSize, count));
        fillSeries(data, dataset, dataSource.earliestTimestamp(metric));
        return dataset;
    }

    /**
     * First looks for a gap in usedColorPairs: while the stored indices run 0, 1, 2 in order it
     * keeps going, and at the first break it returns the pair after the run. For example, 0, 1, 3
     * gives 2, and 2 alone gives 0. With no gap it tries index (initial1 + count1 - 1) % 7, so 2
     * and 1 give 2. A used pair moves on to the next count, and from count 8 the pair is returned
     * even if used. A pair is recorded only when it was unused and count1 is below 8.
     */
    private Pair<String, String> nextColorPair(final int initial1, final int count1) {
        int lastUsed = -1;
        for (Pair<String, String> pair : usedColorPairs) {
            int colorIndex = borderColors.indexOf(pair.first);
            if (lastUsed - colorIndex == -1) {
                lastUsed = colorIndex;
            } else {
                return Pair.of(borderColors.get(lastUsed + 1), backgroundColors.get(lastUsed + 1));
            }
        }
        Pair<String, String> nextColors = Pair.of(borderColors.get((initial1 + count1 - 1) % 7), backgroundColors.get((initial1 + count1 - 1) % 7));
        if (usedColorPairs.contains(nextColors) && count1 < 8) {
            return nextColorPair(initial1, count1 + 1);
        } else if (count1 >= 8) {
            return nextColors;
        } else {
            usedColorPairs.add(nextColors);
        }
        return nextColors;
    }

    /**
     * Appends new samples to a series. A series with no data list is filled from the earliest
     * timestamp. Otherwise filling resumes one step after its last point, or at the earliest
     * timestamp when the series is empty.
     */
    private void fillFromMap(ConcurrentSkipListMap<Long, Long> data, TimeLineDataset dataset) {
        List<Pair<LocalDateTime, Double>> datasetData = dataset.getData();

        long startFrom = dataSource.earliestTimestamp(metric);

        if (datasetData == null) {
            fillSeries(data, dataset, startFrom);
        } else {
            int size = datasetData.size();
            // Make sure to continue with the next sample after the last one
            long nextFrom = size == 0 ? startFrom : datasetData.get(size - 1).first
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + this.stepMillis;
            // Old points are pruned first. New points are appended when something was pruned or
            // the incoming map has at most maxPoints entries. For example, with maxPoints 60, 61
            // samples and nothing pruned, this refresh appends nothing.
            boolean dequeue = pruneOldPoints(datasetData, size, startFrom);
            boolean createSeries = dequeue || !(data.size() > maxPoints);

            if (createSeries) {
                fillSeries(data, dataset, nextFrom);
            }
        }
    }

    /**
     * Acts only once the series holds at least maxPoints points. It walks from the front,
     * collecting points earlier than startFrom, and stops at a point exactly at startFrom. Returns
     * whether anything was removed.
     */
    private boolean pruneOldPoints(List<Pair<LocalDateTime, Double>> datasetData, int size, long startFrom) {
        List<Pair<LocalDateTime, Double>> toRemove = new ArrayList<>();
        // Remove any dataset points that are now out of range
        if (size > maxPoints - 1) {
            for (Pair<LocalDateTime, Double> pair : datasetData) {
                long timestamp = pair.getFirst().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                if (timestamp < startFrom) {
                    toRemove.add(pair);
                } else if (timestamp == startFrom) {
                    break;
                }
            }
        }
        boolean dequeue = false;
        for (Pair<LocalDateTime, Double> o : toRemove) {
            dequeue = true;
            // remove(Object) deletes the first point equal to o.
            datasetData.remove(o);
        }
        return dequeue;
    }

    /**
     * Appends one point per step from startFrom: null for steps that have no sample, and the
     * sample's value otherwise. It stops at the first key past the dashboard's latest timestamp.
     * data must not be empty, since its first key is read.
     */
    private void fillSeries(Map<Long, Long> data, TimeLineDataset dataset, long startFrom) {

        long endAt = dataSource.latestTimestamp(metric);
        LocalDateTime nextTimestamp = UiUtils.toLocalDateTime(startFrom);

        // Leading nulls fill the gap up to the first sample. For example, startFrom 1000, first
        // key 4000 and step 1000 give 3 nulls, at 1000, 2000 and 3000. A first key before
        // startFrom gives a negative count and no padding.
        int diff = (int) ((data.keySet().iterator().next() - startFrom) / stepMillis);

        for (int i = 0; i < diff; i++) {
            dataset.addData(nextTimestamp, null);
            nextTimestamp = nextTimestamp.plusNanos(stepNanos);
        }

        long lastMax = 0L;
        for (Map.Entry<Long, Long> entry : data.entrySet()) {
            long key = entry.getKey();
            long value = entry.getValue();

            lastMax = Math.max(value, lastMax);

            if (key < startFrom) {
                // Skip points already filled, previously
                continue;
            } else if (key > endAt) {
                // The map is sorted - no need to continue
                break;
            }

            LocalDateTime nextSample = UiUtils.toLocalDateTime(key);

            // A sample on the expected step is added directly; otherwise nulls are inserted step
            // by step until the expected time reaches the sample, which requires sample times to
            // fall on the step grid.
            if (nextSample.equals(nextTimestamp)) {
                dataset.addData(nextTimestamp, (double) value);
                nextTimestamp = nextTimestamp.plusNanos(this.stepNanos);
            } else {
                // Add gaps for missing values
                while (!nextSample.equals(nextTimestamp)) {
                    dataset.addData(nextTimestamp, null);
                    nextTimestamp = nextTimestamp.plusNanos(stepNanos);
                }
                dataset.addData(nextTimestamp, (double) value);
                nextTimestamp = nextTimestamp.plusNanos(stepNanos);
            }
        }
    }

    /**
     * Points stay invisible until hovered. The series is registered in datasets so that later
     * refreshes find it, and callers set hiddenByKey for the key beforehand.
     */
    private TimeLineDataset createDataset(String key, Pair<String, String> colors) {
        TimeLineDataset dataset = new NodeDataset(key, colors)
                .pointStyle(PointStyle.circle)
                .pointRadius(0)
                .borderWidth(2)
                .pointHoverRadius(3)
                .pointHoverBorderWidth(2)
                .pointHoverBorderColor(colors.first)
                .pointHoverBackgroundColor(colors.second)
                .hidden(hiddenByKey.get(key));
        datasets.add(dataset);
        return dataset;
    }

    /**
     * Animation is off so each refresh redraws at once. spanGaps joins lines across null points,
     * and INDEX mode without intersect shows every series' value at the hovered time.
     */
    private void configureOptions() {
        config = new LineChartConfig();
        config.options()
                .responsive(true)
                .spanGaps(true)
                .numberFormatEnabled(true)
                .maintainAspectRatio(false)
                .elements()
                    .line()
                        // Bezier curve
                        .tension(.0)
                        .borderWidth(2)
                        .and()
                    .and()
                .animation()
                    .duration(0)
                    .and()
                // Legend
                .legend()
                    .display(true)
                    .position(Position.RIGHT)
                    .labels()
                        .boxWidth(12)
                        .and()
                    .and()
                // Larger hover area, indexed
                .hover()
                    .mode(InteractionMode.INDEX)
                    .intersect(false)
                    .and()
                .tooltips()
                    .position(Tooltips.PositionMode.NEAREST)
                    .mode(InteractionMode.INDEX)
                    .intersect(false)
                    .and()
                .title()
                .display(false)
        ;
    }

    /**
     * For example, rangeSeconds 600 exceeds 300, so ticks 100 and minutes 1 give one-minute steps.
     * A range of 120 gives 20-second steps, and the default 10 gives 1-second steps.
     */
    private void configureScales() {
        // Split the shown range into a fixed number of ticks
        int ticks = rangeSeconds / TICK_DIVISOR;
        int minutes = ticks / 60;

        boolean showMinutes = rangeSeconds > MINUTE_RANGE_SECONDS;
        int stepSize = showMinutes ? minutes : ticks;
        TimeScaleOptions.Unit unit = showMinutes ? TimeScaleOptions.Unit.MINUTE : TimeScaleOptions.Unit.SECOND;

        TimeScale xAxis = new TimeScale()
                .time()
                .stepSize(stepSize)
                .unit(unit)
                .tooltipFormat("HH:mm:ss")
                .displayFormats()
                .second("HH:mm:ss")
                .minute("HH:mm")
                .and()
                .and()
                .display(true)
                .gridLines()
                .display(false)
                .and()
                .scaleLabel()
                .display(true)
                .and()
        ;

        LinearScale yAxis = new LinearScale();
        yAxis.display(true);
        // A stacked y axis draws each series on top of the ones before it; suggestedMax 12 keeps a
        // visible scale when values are small.
        yAxis.stacked(true);
        yAxis.ticks()
                .beginAtZero(true)
                .min(0)
                .suggestedMax(12)
                .padding(10);

        config.options().scales().add(Axis.X, xAxis).add(Axis.Y, yAxis);
    }

    /**
     * Series that keeps its key, for lookups and legend state, and its color pair, so the pair can
     * be released. The label is the key itself for Cluster Nodes and "Node " plus the key
     * otherwise.
     */
    static class NodeDataset extends TimeLineDataset {
        private final String key;
        private final Pair<String, String> colors;

        private NodeDataset(String key, Pair<String, String> colorPair) {
            if (key.equals("Cluster Nodes")) {
                super.label(key);
            } else {
                super.label("Node " + key);
            }
            super.borderColor(colorPair.first);
            super.backgroundColor(colorPair.second);

            this.key = key;
            this.colors = colorPair;
        }

        public String getKey() {
            return key;
        }

        public Pair<String, String> getColors() {
            return colors;
        }
    }

    /**
     * Orders keys by the first key their series yields, which is the earliest timestamp for sorted
     * maps such as ConcurrentSkipListMap. Ties, and even a key compared with itself, return -1; it
     * never returns 0.
     */
    private static class FirstTimestampComparator<K, V> implements Comparator<K> {
        Map<K, Map<Long, V>> series;

        FirstTimestampComparator(Map<K, Map<Long, V>> series) {
            this.series = series;
        }

        @Override
        public int compare(K k1, K k2) {
            if (series.get(k1).keySet().iterator().next() <= series.get(k2).keySet().iterator().next()) {
                return -1;
            } else {
                return 1;
            }
        }
    }

}
