/*
 * Builds and refreshes dashboard tabs for up to seven named metrics, each a small preview chart
 * with its current value, plus a larger stacked graph for a selected tab. Callers must run
 * initialize and supply the shared cluster-node counts and per-node statistics through the two
 * setters before creating any tab or graph, because chart creation reads both maps. Every chart is
 * keyed by its display name: getNodeSeries turns a name into one node's time series, getMergedData
 * sums those series across nodes, and getChart, getTabIndex and the label code switch on the same
 * names. updateTab and updateLabel later re-read the shared maps and push new points into the
 * charts created earlier.
 */
package app.dashboard2;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;
import app.widget.HelpButton;
import com.byteowls.vaadin.chartjs.ChartJs;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import config2.ConfigReader;
import controlcenter.model.ComponentEventBus;
import dashboard.metrics.CounterSample;
import dashboard.metrics.MetricsHistory;
import dashboard.ui.TabSelectListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.inject.Inject;

public class ControlCenterDashboard {

    /**
     * Read only in initialize, to load the plot interval and point limits for both chart kinds.
     */
    private final ConfigReader configuration;
    private final ComponentEventBus eventBus;

    private DashboardView parentView;

    /**
     * Preview charts, one per tab name, assigned in createTab and returned by getChart when live
     * is false.
     */
    private TimeSeriesChart2 connectionsTab;
    private TimeSeriesChart2 inboundTab;
    private TimeSeriesChart2 outboundTab;
    private TimeSeriesChart2 subscriptionsTab;
    private TimeSeriesChart2 retainedTab;
    private TimeSeriesChart2 queuedTab;
    private TimeSeriesChart2 clusterNodesTab;

    /**
     * Full stacked graphs, assigned in createFullGraph and returned by getChart when live is true.
     */
    private TimeSeriesChart connectionsGraph;
    private TimeSeriesChart inboundGraph;
    private TimeSeriesChart outboundGraph;
    private TimeSeriesChart subscriptionsGraph;
    private TimeSeriesChart retainedGraph;
    private TimeSeriesChart queuedGraph;
    private TimeSeriesChart clusterNodesGraph;

    private NumberFormat numberFormat;
    private UI ui;
    /**
     * One name label per created tab, shared with each TabSelectListener so it can restyle every
     * tab's label.
     */
    private List<Label> tabLabels;

    /**
     * Only read and written through getLastUpdate and setLastUpdate in this class.
     */
    private Long lastUpdate = 0L;

    /**
     * Timestamp to count of cluster nodes, held by reference, so changes the caller makes to the
     * map appear on the next update.
     */
    private ConcurrentSkipListMap<Long, Long> clusterNodeCounts;
    /**
     * Metric history per node key; every stream over its values treats each entry as one node's
     * contribution.
     */
    private Map<String, MetricsHistory> nodeStatistics;

    /**
     * Interval between plotted points and maximum point count for each preview chart.
     */
    private int tabPlotInterval;
    private int tabPlotCountMax;

    /**
     * Same settings for the full graphs; the interval also appears in seconds in the help text.
     */
    private int fullGraphPlotInterval;
    private int fullGraphPlotCountMax;


    @Inject
    ControlCenterDashboard(final ConfigReader configuration, final ComponentEventBus eventBus) {
        this.configuration = configuration;
        this.eventBus = eventBus;
    }

    /**
     * Must run before createTab, which uses the UI, the number format and the label list set here.
     */
    public void initialize(final DashboardView parentView) {
        this.parentView = parentView;
        this.ui = parentView.getUI();
        // Values are formatted in the browser's locale, so 12345 shows as "12,345" in an English
        // locale.
        // Runs on the view's executor, so the session's browser details are read under its lock.
        ui.getSession().lock();
        try {
            this.numberFormat = NumberFormat.getInstance(ui.getPage().getWebBrowser().getLocale());
        } finally {
            ui.getSession().unlock();
        }

        tabLabels = new ArrayList<>();

        tabPlotInterval = configuration.getInt("control-center.dashboard.tab.plot_interval");
        tabPlotCountMax = configuration.getInt("control-center.dashboard.tab.plot_count_max");

        fullGraphPlotInterval = configuration.getInt("control-center.dashboard.full_graph.plot_interval");
        fullGraphPlotCountMax = configuration.getInt("control-center.dashboard.full_graph.plot_count_max");
    }


    /**
     * Returns a clickable tab with its name, current value and preview chart; clicking it goes
     * through TabSelectListener with the shared label list.
     */
    VerticalLayout createTab(final String tabName) {

        final VerticalLayout layout = new StyledVerticalLayout();
        layout.setSizeFull();
        layout.setWidth(85, Sizeable.Unit.PERCENTAGE);
        layout.setStyleName("hmq-dashboard-tab");

        final Label nameLabel = new Label(tabName);
        nameLabel.setStyleName("hmq-dashboard-tab-name");
        tabLabels.add(nameLabel);
        // The Connections tab starts out marked as selected.
        if (tabName.equals("Connections")) {
            nameLabel.addStyleName("hmq-dashboard-selected-tab");
        }

        final Label currentLabel = new Label();

        final TimeSeriesChart2 tabChart = createTabChart(tabName, currentLabel);

        switch (tabName) {
            case "Connections" :
                connectionsTab = tabChart;
            case "Inbound Publish Rate" :
                inboundTab = tabChart;
            case "Outbound Publish Rate " :
                outboundTab = tabChart;
            case "Subscriptions" :
                subscriptionsTab = tabChart;
            case "Retained Messages" :
                retainedTab = tabChart;
            case "Queued Messages" :
                queuedTab = tabChart;
            case "Cluster Nodes" :
                clusterNodesTab = tabChart;
            default :
                clusterNodesTab = tabChart;
        }

        layout.addComponents(nameLabel, currentLabel, tabChart);
        layout.setComponentAlignment(nameLabel, Alignment.TOP_CENTER);
        layout.setComponentAlignment(currentLabel, Alignment.MIDDLE_CENTER);
        layout.setComponentAlignment(tabChart, Alignment.BOTTOM_CENTER);

        layout.addLayoutClickListener(new TabSelectListener(nameLabel, parentView, tabLabels));
        return layout;
    }

    /**
     * Seeds a new preview chart with merged data cut at latestTimestamp, then shows the chart's
     * latest value in the given label.
     */
    private TimeSeriesChart2 createTabChart(final String tabName, final Label targetLabel) {
        final ConcurrentSkipListMap<Long, Long> dataPoints =
                getMergedData(tabName, latestTimestamp(tabName));

        final TimeSeriesChart2 chart =
                new TimeSeriesChart2(getTabIndex(tabName), tabName, eventBus, ui, tabPlotCountMax, tabPlotInterval);
        final long latest = chart.updateData(dataPoints);
        // Both publish-rate names get a " / s" suffix; the outbound name carries a trailing space
        // and must match exactly.
        if (tabName.equals("Inbound Publish Rate") || tabName.equals("Outbound Publish Rate ")) {
            targetLabel.setValue(numberFormat.format(latest) + " / s");
        } else {
            targetLabel.setValue(numberFormat.format(latest));
        }
        return chart;
    }

    /**
     * Needs createTab to have run for this name first; otherwise getChart returns a null field and
     * updateData fails.
     */
    void updateTab(final String tabName) {
        final TimeSeriesChart2 chart = (TimeSeriesChart2) getChart(tabName, false);
        chart.updateData(getMergedData(tabName, latestTimestamp(tabName)));
    }

    /**
     * Takes each node's newest key and keeps the smallest, which is the newest timestamp every
     * node has reached; e.g. last keys 30 and 20 give 20. With no nodes it returns 0;
     * ConcurrentSkipListMap.lastKey throws on an empty series.
     */
    long latestTimestamp(final String tabName) {
        return nodeStatistics
                .values()
                .stream()
                .map(stats -> getNodeSeries(stats, tabName))
                .map(ConcurrentSkipListMap::lastKey)
                .reduce((l, r) -> (l < r) ? l : r)
                .orElse(0L);
    }

    /**
     * Smallest first key over all nodes, or Long.MAX_VALUE when there are no nodes; firstKey
     * throws on an empty series.
     */
    long earliestTimestamp(final String tabName) {
        return nodeStatistics
                .values()
                .stream()
                .map(stats -> getNodeSeries(stats, tabName))
                .map(ConcurrentSkipListMap::firstKey)
                .reduce((l, r) -> (l < r) ? l : r)
                .orElse(Long.MAX_VALUE);
    }

    /**
     * Picks the full graph when live is true, else the preview chart; any unknown name falls
     * through to the cluster-node chart.
     */
    private ChartJs getChart(final String tabName, boolean live) {
        switch (tabName) {
            case "Connections" :
                return live ? connectionsGraph : connectionsTab;
            case "Inbound Publish Rate" :
                return live ? inboundGraph : inboundTab;
            case "Outbound Publish Rate " :
                return live ? outboundGraph : outboundTab;
            case "Subscriptions" :
                return live ? subscriptionsGraph : subscriptionsTab;
            case "Retained Messages" :
                return live ? retainedGraph : retainedTab;
            case "Queued Messages" :
                return live ? queuedGraph : queuedTab;
            case "Cluster Nodes" :
            default :
                return live ? clusterNodesGraph : clusterNodesTab;
        }
    }

    /**
     * Builds the titled full graph for one metric, draws it once from the shared maps and stores
     * it for later updateLabel calls.
     */
    VerticalLayout createFullGraph(final String tabName) {
        final VerticalLayout graphLayout = new StyledVerticalLayout();
        graphLayout.setWidth(100.f, Sizeable.Unit.PERCENTAGE);
        graphLayout.setSpacing(true);
        graphLayout.setStyleName("hmq-dashboard-graph");

        final HorizontalLayout graphTitleBar = new StyledHorizontalLayout();
        // Only the cluster-node graph is unstacked, so only its title omits the per-node wording.
        final String titleText = tabName.equals("Cluster Nodes") ? tabName : tabName + " per Cluster Node (stacked)";
        graphTitleBar.addComponent(new Label(titleText));
        graphTitleBar.addComponent(createDescription(tabName));
        graphTitleBar.setStyleName("hmq-sub-title");

        // The dashboard passes itself in, so the graph can call back into this class.
        final TimeSeriesChart graph = new TimeSeriesChart(fullGraphPlotCountMax, getTabIndex(tabName), tabName, this, eventBus, ui, fullGraphPlotInterval);
        graph.refresh(clusterNodeCounts, nodeStatistics);

        switch (tabName) {
            case "Connections" :
                connectionsGraph = graph;
                break;
            case "Inbound Publish Rate" :
                inboundGraph = graph;
                break;
            case "Outbound Publish Rate " :
                outboundGraph = graph;
                break;
            case "Subscriptions" :
                subscriptionsGraph = graph;
                break;
            case "Retained Messages" :
                retainedGraph = graph;
                break;
            case "Queued Messages" :
                queuedGraph = graph;
                break;
            case "Cluster Nodes" :
            default :
                clusterNodesGraph = graph;
                break;
        }
        graphLayout.addComponents(graphTitleBar, graph);
        return graphLayout;
    }

    /**
     * Refreshes the full graph for this name from the shared maps and writes the value it returns
     * into the label; labelComponent must be a Label or the cast fails.
     */
    void updateLabel(final Component labelComponent, final String tabName) {
        final TimeSeriesChart chart = (TimeSeriesChart) getChart(tabName, true);
        final long currentValue = chart.refresh(clusterNodeCounts, nodeStatistics);
        if (tabName.equals("Inbound Publish Rate") || tabName.equals("Outbound Publish Rate ")) {
            ((Label)labelComponent).setValue(numberFormat.format(currentValue) + " / s");
        } else {
            ((Label)labelComponent).setValue(numberFormat.format(currentValue));
        }
    }

    /**
     * The index picks the chart colors in TimeSeriesChart2; unknown names map to 6 like Cluster
     * Nodes.
     */
    private int getTabIndex(final String tabName) {
        switch (tabName) {
            case "Connections" :
                return 0;
            case "Inbound Publish Rate" :
                return 1;
            case "Outbound Publish Rate " :
                return 2;
            case "Subscriptions" :
                return 3;
            case "Retained Messages" :
                return 4;
            case "Queued Messages" :
                return 5;
            case "Cluster Nodes" :
            default :
                return 6;
        }
    }

    /**
     * Cluster Nodes returns the shared map itself, not a copy. Other names sum every node's value
     * per timestamp. Keys at or after the cutoff count only when every node has them; e.g. with
     * node A at 10, 20, 30, node B at 10, 20 and cutoff 20, key 30 is dropped, 20 is summed, and
     * 10 is kept.
     */
    private ConcurrentSkipListMap<Long, Long> getMergedData(final String tabName, final Long earliest) {
        if (tabName.equals("Cluster Nodes")) {
            return clusterNodeCounts;
        }
        final ConcurrentSkipListMap<Long, Long> mergedData = new ConcurrentSkipListMap<>();
        for (final MetricsHistory nodeStats : nodeStatistics.values()) {
            for (final Map.Entry<Long, Long> entry : getNodeSeries(nodeStats, tabName).entrySet()) {
                final Long value = entry.getValue();
                final Long key = entry.getKey();
                // A null cutoff keeps every key.
                if (earliest != null && key >= earliest && !isOnAllNodes(key, tabName)) {
                    continue;
                }
                mergedData.merge(key, value, (l, r) -> l + r);
            }
        }
        return mergedData;
    }

    /**
     * True when every node's series for this name contains the key, and also when there are no
     * nodes.
     */
    private boolean isOnAllNodes(final Long key, final String tabName) {
        for (final MetricsHistory nodeStats : nodeStatistics.values()) {
            if (!getNodeSeries(nodeStats, tabName).containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Publish rates are rebuilt from counter samples on each call, so the returned map is new each
     * time; the other names return the node's own maps.
     */
    ConcurrentSkipListMap<Long, Long> getNodeSeries(final MetricsHistory nodeStats, final String tabName) {
        switch (tabName) {
            case "Connections" :
                return nodeStats.getConnections();
            case "Inbound Publish Rate" :
                final ConcurrentSkipListMap<Long, Long> inboundRates = toRates(nodeStats.getIncomingMessages());
                // With a window factor below 2, every rate on this node is reported as 0 while its
                // timestamps stay.
                if (nodeStats.getWindowFactor() < 2) {
                    for (final Long key : inboundRates.keySet()) {
                        inboundRates.put(key, 0L);
                    }
                }
                return inboundRates;
            case "Outbound Publish Rate " :
                final ConcurrentSkipListMap<Long, Long> outboundRates = toRates(nodeStats.getOutgoingMessages());
                if (nodeStats.getWindowFactor() < 2) {
                    for (final Long key : outboundRates.keySet()) {
                        outboundRates.put(key, 0L);
                    }
                }
                return outboundRates;
            case "Subscriptions" :
                return nodeStats.getSubscriptions();
            case "Retained Messages" :
                return nodeStats.getRetainedMessages();
            case "Queued Messages" :
                return nodeStats.getQueuedMessages();
            case "Cluster Nodes" :
            default :
                return clusterNodeCounts;
        }
    }

    /**
     * Turns counter samples into per-second rates between neighbours: values 100 and 400 with
     * timestamps 10000 apart give 300 / 10000 * 1000 = 30. An empty map gives an empty result and
     * a single sample gives one 0.
     */
    private ConcurrentSkipListMap<Long, Long> toRates(final ConcurrentSkipListMap<Long, CounterSample> samples) {
        final ConcurrentSkipListMap<Long, Long> result = new ConcurrentSkipListMap<>();
        int count = 0;
        for (final Long key : samples.keySet()) {
            final CounterSample sampleB = samples.get(key);
            // The first key has no predecessor, so it gets a 0 placeholder.
            if (count++ == 0) {
                result.put(key, 0L);
                continue;
            }
            final CounterSample sampleA = samples.lowerEntry(key).getValue();

            final double timeDifference = sampleB.getTimestamp() - sampleA.getTimestamp();
            final double valueDifference = sampleB.getValue() - sampleA.getValue();
            // Equal timestamps make the division infinite or NaN, which the long cast turns into
            // Long.MAX_VALUE, Long.MIN_VALUE or 0.
            final long rate = (long) (valueDifference / timeDifference * 1000);

            result.put(key, rate);
            // Once the second rate exists, it replaces the first key's placeholder so the series
            // does not start at 0.
            if (count == 2) {
                result.put(result.firstKey(), rate);
            }
        }
        return result;
    }

    /**
     * Fills the help button with two HTML text blocks built from the tab name.
     */
    private HelpButton createDescription(final String tabName) {
        final HelpButton button = new HelpButton(tabName, ui);
        final StringBuilder entryA = new StringBuilder();

        if (tabName.equals("Cluster Nodes")) {
            entryA.append("In this chart you can see how many <font>");
            entryA.append(tabName);
            entryA.append("</font> were connected in the last hour. ");
        } else {
            entryA.append("In this chart you can see all <font>");
            entryA.append(tabName);
            entryA.append("</font> stacked by cluster node for one hour. ");
        }

        // Only these three metrics get the replication note.
        if (tabName.equals("Subscriptions") || tabName.equals("Retained Messages") || tabName.equals("Queued Messages")) {
            entryA.append("<br/><br/>The amount of <font>");
            entryA.append(tabName);
            entryA.append("</font> are multiplied by the replication count plus one. E.g. if there are 100 <font>");
            entryA.append(tabName);
            entryA.append("</font> at one node and the replication count is 1, there will be 100 <font>");
            entryA.append(tabName);
            entryA.append("</font> at another node. In total 200 <font>");
            entryA.append(tabName);
            entryA.append("</font>.");
        }

        final StringBuilder entryB = new StringBuilder();

        if (!tabName.equals("Cluster Nodes")) {
            entryB.append("You can select and deselect nodes by clicking on their legend item on the right side.<br/><br/>");
        }
        entryB.append("The distance between two measure points is ");
        // Integer division, so an interval of 5000 shows as 5 seconds and 1500 as 1.
        entryB.append(fullGraphPlotInterval / 1000);
        entryB.append(" seconds. To view another chart, just click on the small preview chart above. The selected chart will be marked with its name underlined.");
        button.addLines(entryA.toString(), entryB.toString());
        return button;
    }

    /** Setters **/

    void setClusterNodeCounts(final ConcurrentSkipListMap<Long, Long> clusterNodeCounts) {
        // Stores the caller's map by reference; no copy is made here.
        this.clusterNodeCounts = clusterNodeCounts;
    }

    void setNodeStatistics(final Map<String, MetricsHistory> nodeStatistics) {
        this.nodeStatistics = nodeStatistics;
    }

    /** Getters **/

    List<Label> getTabLabels() {
        return tabLabels;
    }

    Long getLastUpdate() {
        return lastUpdate;
    }

    void setLastUpdate(final long timestamp) {
        lastUpdate = timestamp;
    }
}
