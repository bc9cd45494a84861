/*
 * Draws one metric as a tiny line chart, 20 pixels high, with no axes, legend or tooltips, sized
 * to fit seven tabs across the browser window. The constructor registers the chart on the event
 * bus, which delivers window resize events, and detach unregisters it. The first updateData call
 * builds the dataset from the whole source map; every later call trims points older than the
 * source's first key, appends newer points on the plot interval, rebuilds the chart config and
 * pushes it to the client. Each call returns the source map's last value, or 0 when it is empty.
 */
package app.dashboard2;

import chart.ChartComponent;
import app.core.UiUtils;
import controlcenter.model.ComponentEventBus;

import com.byteowls.vaadin.chartjs.config.LineChartConfig;
import com.byteowls.vaadin.chartjs.data.Data;
import com.byteowls.vaadin.chartjs.data.PointStyle;
import com.byteowls.vaadin.chartjs.data.TimeLineDataset;
import com.byteowls.vaadin.chartjs.options.scale.Axis;
import com.byteowls.vaadin.chartjs.options.scale.LinearScale;
import com.byteowls.vaadin.chartjs.options.scale.TimeScale;
import com.byteowls.vaadin.chartjs.utils.Pair;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.Page;
import com.vaadin.ui.UI;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;

public class TimeSeriesChart2 extends ChartComponent {

    private final ComponentEventBus eventBus;
    private final UI ui;

    private final int maxPoints;
    private final int interval;

    /**
     * Colors come from the superclass lists at the tab index given to the constructor.
     */
    private final String borderColor;
    private final String backgroundColor;
    private final String label;

    /**
     * Replaced on each updateData call; trimming and appending both read it.
     */
    private ConcurrentSkipListMap<Long, Long> sourceData;

    /**
     * True until populateData has run once, after which updates append.
     */
    private boolean needsInit = true;
    private TimeLineDataset dataset;
    private List<String> labels;
    private LineChartConfig config;

    /**
     * Largest value in the source map, recomputed when points are appended and used as the y axis
     * suggested maximum.
     */
    private long maxValue;

    public TimeSeriesChart2(final int index, final String label, final ComponentEventBus eventBus, final UI ui,
                            final int maxPoints, final int interval) {
        this.eventBus = eventBus;
        this.ui = ui;
        this.maxPoints = maxPoints;
        this.interval = interval;
        borderColor = borderColors.get(index);
        backgroundColor = backgroundColors.get(index);
        this.label = label;
        eventBus.registerComponent(this);
        initChart();
    }

    @Override
    public void detach() {
        this.eventBus.unregisterComponent(this);
        super.detach();
    }

    /**
     * Runs from the constructor: sets the height, applies the current window width and applies a
     * fresh config.
     */
    @Override
    public void initChart() {
        setHeight(20, Unit.PIXELS);
        this.onWindowResize(new Page.BrowserWindowResizeEvent(ui.getPage(), ui.getPage().getBrowserWindowWidth(),
                ui.getPage().getBrowserWindowHeight()));

        configureOptions();
        configureScales();
        configure(config);
    }

    @Subscribe
    public void onWindowResize(final Page.BrowserWindowResizeEvent event) {
        // Component changes are made under the session lock because resize events may arrive from
        // outside a request.
        ui.getSession().lock();
        try {
            // Above 1360 pixels the width left after fixed margins is split into seven; e.g. 1920
            // gives (1920 - 279) / 7 - 30 = 234 - 30 = 204 pixels. Narrower windows use a fixed
            // 130.
            if (event.getWidth() > 1360) {
                setWidth((event.getWidth() - 15 - 190 - 74) / 7 - 30, Unit.PIXELS);
            } else {
                setWidth(130, Unit.PIXELS);
            }
        } finally {
            ui.getSession().unlock();
        }
    }

    public long updateData(@NotNull final ConcurrentSkipListMap<Long, Long> sourceData) {
        Preconditions.checkNotNull(sourceData, "Map may never be null");

        this.sourceData = sourceData;

        if (needsInit) {
            return populateData();
        }
        return appendData();
    }

    /**
     * Trimming runs before configureScales so the y axis uses the maxValue computed from the new
     * data.
     */
    private long appendData() {
        Preconditions.checkNotNull(config, "Chart config may never be null");
        Preconditions.checkNotNull(dataset, "Data may never be null");
        Preconditions.checkNotNull(labels, "Labels may never be null");

        trimOldPoints();
        // configureOptions creates a new config, so the dataset and labels must be added again
        // before it is applied.
        configureOptions();
        configureScales();

        config.data().addDataset(dataset);
        config.data().labelsAsList(labels);

        super.configure(config);
        super.update();

        return sourceData.lastEntry() != null ? sourceData.lastEntry().getValue() : 0L;
    }

    /**
     * Points are removed only once the chart holds at least maxPoints - 1 points; it removes those
     * older than the source's first key and stops at the first exact match. Each removed point
     * also drops the oldest label, keeping labels aligned with points.
     */
    private void trimOldPoints() {
        final List<Pair<LocalDateTime, Double>> data = dataset.getData();
        final int pointCount = data.size();
        final long earliest = sourceData.size() > 0 ? sourceData.firstKey() : 0;
        // Timestamp of the last plotted point, the start for appending; with no points it falls
        // back to the source's first key.
        final long newest = pointCount == 0 ? earliest :
                data.get(pointCount - 1).getFirst().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

        final List<Pair<LocalDateTime, Double>> removePoints = new ArrayList<>();
        if (pointCount > maxPoints - 1) {
            for (final Pair<LocalDateTime, Double> point : data) {
                final long seconds = point.getFirst().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                if (seconds < earliest) {
                    removePoints.add(point);
                } else if (seconds == earliest) {
                    break;
                }
            }
        }

        boolean changedData = false;
        for (final Pair<LocalDateTime, Double> point : removePoints) {
            changedData = true;
            dataset.getData().remove(point);
            labels.remove(0);
        }

        // Appends when something was trimmed or the chart is not above maxPoints.
        if (changedData || dataset.getData().size() <= maxPoints) {
            addPointsSince(newest);
        }
    }

    /**
     * Appends source entries strictly newer than the given time whose distance from it is a whole
     * number of intervals; with interval 5000 and start 100000, key 105000 is added while 100000
     * and 107000 are skipped.
     */
    private void addPointsSince(final long seconds) {
        final Data data = ((LineChartConfig) getConfig()).data();
        final List<Pair<LocalDateTime, Double>> newPoints = dataset.getData();
        // Labels continue from the currently applied config, or start empty if it has none.
        final List<String> newLabels = Objects.requireNonNullElse(data.getLabels(), new ArrayList<>());

        // Reset and rebuilt over the whole source map, not just the appended entries.
        maxValue = 0L;
        for (final Map.Entry<Long, Long> entry : sourceData.entrySet()) {
            final long value = entry.getValue();
            final long timestamp = entry.getKey();

            maxValue = Math.max(value, maxValue);

            final long distance = timestamp - seconds;
            if (distance > 0 && distance % interval == 0) {
                final LocalDateTime time = UiUtils.toLocalDateTime(timestamp);
                newPoints.add(Pair.of(time, Double.valueOf(value)));
                newLabels.add(time.toString());
            }
        }
        dataset.dataAsList(newPoints);
        labels = newLabels;
    }

    private long populateData() {
        // create initial dataset
        dataset = createDataset();

        // start of the current interval
        final long firstEntry = (System.currentTimeMillis() / interval) * interval;
        // Last source value, returned and used for the flat line when there is one entry; 0 when
        // the map is empty.
        final Double latest = sourceData.lastEntry() != null ? sourceData.lastEntry().getValue().doubleValue() : 0d;
        final List<String> newLabels = new ArrayList<>();

        // With no data, two zero points one interval apart starting at the current interval start
        // give the line something to draw; e.g. interval 5000 at time 1000012345 starts at
        // 1000010000.
        if (sourceData.size() == 0) {
            dataset.addData(UiUtils.toLocalDateTime(firstEntry), 0d);
            dataset.addData(UiUtils.toLocalDateTime(firstEntry + interval), 0d);
            newLabels.add(UiUtils.toLocalDateTime(firstEntry).toString());
            newLabels.add(UiUtils.toLocalDateTime(firstEntry + interval).toString());
        } else if (sourceData.size() == 1) {
            dataset.addData(UiUtils.toLocalDateTime(sourceData.lastKey()), latest);
            dataset.addData(UiUtils.toLocalDateTime(sourceData.lastKey() + interval), latest);
            newLabels.add(UiUtils.toLocalDateTime(sourceData.lastKey()).toString());
            newLabels.add(UiUtils.toLocalDateTime(sourceData.lastKey() + interval).toString());
        } else {
            for (final Long entry : sourceData.keySet()) {
                dataset.addData(UiUtils.toLocalDateTime(entry), sourceData.get(entry).doubleValue());
                newLabels.add(UiUtils.toLocalDateTime(entry).toString());
            }
        }
        labels = newLabels;

        // add data to chart
        config.data().labelsAsList(newLabels);
        config.data().addDataset(dataset);

        // Later updateData calls go through appendData from here on.
        needsInit = false;
        return latest.longValue();
    }

    private TimeLineDataset createDataset() {
        return new TimeLineDataset()
                .label(label)
                .pointStyle(PointStyle.dash)
                .pointRadius(0)
                .backgroundColor(backgroundColor)
                .borderColor(borderColor)
                .borderWidth(1);
    }

    /**
     * Animation duration 0 makes each update redraw at once.
     */
    private void configureOptions() {
        config = new LineChartConfig();
        config.options()
                .responsive(true)
                .maintainAspectRatio(false)
                .elements()
                .line()
                .tension(0d)
                .borderWidth(1)
                .and()
                .and()
                .animation()
                .duration(0)
                .and()
                .legend()
                .display(false)
                .and()
                .tooltips()
                .enabled(false)
                .and()
                .title()
                .display(false);
    }

    /**
     * Both axes are hidden; the y axis starts at 0 and suggests maxValue as its top.
     */
    private void configureScales() {
        final TimeScale xScale = new TimeScale();
        xScale.display(false);
        xScale.gridLines().display(false);
        xScale.scaleLabel().display(false);
        xScale.ticks().display(false);

        final LinearScale yScale = new LinearScale();
        yScale.display(false);
        yScale.ticks().beginAtZero(true).min(0).suggestedMax(maxValue);

        config.options()
                .scales()
                .add(Axis.X, xScale)
                .add(Axis.Y, yScale);
    }
}
