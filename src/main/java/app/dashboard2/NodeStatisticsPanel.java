/*
 * Shows per-node metrics in a tab sheet, with one StatTab for each cluster node id, under a title
 * with a help button. The constructor stores the node map and builds the layout, which creates the
 * first tabs. updateStatistics replaces the map, drops the tabs whose node is gone, then refreshes
 * the existing tabs and adds tabs for new nodes. tabsByNode records which tab belongs to which
 * node, so refreshes reuse tabs instead of rebuilding them.
 */
package app.dashboard2;

import layouts.StyledHorizontalLayout;
import app.widget.HelpButton;
import dashboard.metrics.MetricsSnapshot;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NodeStatisticsPanel extends VerticalLayout {

    /**
     * The latest snapshot for each node id; it is replaced on each updateStatistics call and read
     * by both tab passes.
     */
    private Map<String, MetricsSnapshot> nodeStatistics;

    private final @NotNull Map<String, StatTab> tabsByNode;
    private final @NotNull TabSheet tabSheet;
    /**
     * The currentNode tab gets a "*" after its caption; the selectedNode tab is selected when it
     * is created.
     */
    private final @NotNull String currentNode;
    private final @NotNull UI ui;
    private final @NotNull NumberFormat numberFormat;
    private final @NotNull String selectedNode;

    public NodeStatisticsPanel(final @NotNull Map<String, MetricsSnapshot> nodeStatistics,
                               final @NotNull String currentNode,
                               final @NotNull String selectedNode,
                               final @NotNull UI ui) {
        this.nodeStatistics = nodeStatistics;
        this.currentNode = currentNode;
        this.selectedNode = selectedNode;
        this.ui = ui;

        // Numbers are formatted in the browser's locale, and the same formatter is passed to every
        // tab.
        numberFormat = NumberFormat.getInstance(ui.getPage().getWebBrowser().getLocale());
        tabsByNode = new HashMap<>();
        tabSheet = new TabSheet();

        setStyleName("hmq-dashboard-node-statistics");
        setMargin(true);

        buildLayout();
    }

    public void updateStatistics(final Map<String, MetricsSnapshot> nodeStatistics) {
        this.nodeStatistics = nodeStatistics;
        // Stale tabs are removed first, so syncTabs then works against a tabsByNode whose keys all
        // still exist in the new map and only has to add the missing ones.
        removeStaleTabs();
        syncTabs();
    }

    private void buildLayout() {
        final HorizontalLayout titleLayout = new StyledHorizontalLayout();
        final Label title = new Label("Statistics per Cluster Node");

        title.setStyleName("hmq-sub-title");
        titleLayout.addComponent(title);
        titleLayout.addComponent(buildHelpPanel());
        addComponent(titleLayout);

        tabSheet.setStyleName("framed");
        tabSheet.setSizeFull();

        syncTabs();
        addComponent(tabSheet);
    }

    private @NotNull HelpButton buildHelpPanel() {
        final HelpButton helpButton = new HelpButton("Statistics per Cluster Node", ui);

        final String introduction = "Here you can see statistics of every connected cluster node. The node marked with a " +
                "<font>*</font> is the node of the current dashboard view. To have a look at another node's statistics just click on the node" +
                " name above. All statistics are just for the selected node.<br/><br/>";

        final String cpuTitle = "<font>CPU</font><br/>The total cpu usage of all available cores";
        final String jvmMemoryTitle = "<font>JVM Memory</font><br/>The amount of the JVM memory heap space used/total";
        final String diskSpaceTitle = "<font>Disc Space</font><br/>The amount of disk space used/total where the hivemq data folder is located";
        final String runningSinceTitle = "<font>Running Since</font><br/>The startup time of this node";
        final String inboundMessagesTitle = "<font>Total Inbound Publish Messages</font><br/>The amount of total inbound publish messages";
        final String outboundMessagesTitle = "<font>Total Outbound Publish Messages</font><br/>The amount of total outbound publish messages";
        final String hivemqVersionTitle = "<font>HiveMQ Version</font><br/>The HiveMQ version of this node";
        final String hostnameTitle = "<font>Hostname</font><br/>The network hostname of this node";
        final String inboundVolumeTitle = "<font>Total Inbound Volume</font><br/>The amount of bytes of MQTT messages incoming total";
        final String outboundVolumeTitle = "<font>Total Outbound Volume</font><br/>The amount of bytes of MQTT messages outgoing total";
        final String inboundTrafficTitle = "<font>Inbound Network Traffic</font><br/>The amount of bytes of MQTT messages incoming per second";
        final String outboundTrafficTitle = "<font>Outbound Network Traffic</font><br/>The amount of bytes of MQTT messages outgoing per second";

        helpButton.addLines(introduction, cpuTitle, jvmMemoryTitle, diskSpaceTitle, runningSinceTitle, inboundMessagesTitle,
                outboundMessagesTitle, hivemqVersionTitle, hostnameTitle, inboundVolumeTitle, outboundVolumeTitle, inboundTrafficTitle,
                outboundTrafficTitle);
        return helpButton;
    }

    /**
     * Existing tabs get the new snapshot through setStats, and new ids get a fresh tab appended in
     * the map's iteration order. The selected node is selected only when its tab is first created,
     * so later refreshes keep the tab the user has open.
     */
    private void syncTabs() {
        for (final String nodeId : nodeStatistics.keySet()) {
            if (tabsByNode.containsKey(nodeId)) {
                tabsByNode.get(nodeId).setStats(nodeStatistics.get(nodeId));
            } else {
                final StatTab tab = new StatTab(nodeStatistics.get(nodeId), numberFormat);
                tabsByNode.put(nodeId, tab);
                tabSheet.addTab(tab, nodeId.equals(currentNode) ? nodeId + "*" : nodeId);

                if (nodeId.equals(selectedNode)) {
                    tabSheet.setSelectedTab(tab);
                }
            }
        }
    }

    /**
     * Ids are gathered first and removed afterwards, because removing entries from a HashMap while
     * iterating its keySet would throw ConcurrentModificationException.
     */
    private void removeStaleTabs() {
        final List<String> staleIds = new ArrayList<>();
        for (final String nodeId : tabsByNode.keySet()) {
            if (!nodeStatistics.containsKey(nodeId)) {
                staleIds.add(nodeId);
            }
        }

        for (final String nodeId : staleIds) {
            // The tab is taken out of the sheet before its map entry is dropped, so the component
            // reference is still available.
            tabSheet.removeComponent(tabsByNode.get(nodeId));
            tabsByNode.remove(nodeId);
        }
    }
}
