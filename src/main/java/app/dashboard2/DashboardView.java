/*
 * Builds and refreshes a Vaadin dashboard page of cluster metrics: a row of seven tabs, a graph
 * beside an attention log, and two statistics panels. buildView runs the first build on the
 * injected executor and completes a future with the root layout. Only after that does the view
 * join two event buses, so each ReadOnlySubject event can refresh it while it is attached.
 * refreshData pulls configuration, per-node metric histories and alarms from the data provider.
 * Under the Vaadin session lock it builds the layout once and later only updates it in place;
 * detach leaves both buses and clears layoutBuilt, so the next refresh builds again.
 */
package app.dashboard2;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import controlcenter.ControlCenterFrontendExecutor;
import controlcenter.model.ComponentEventBus;
import controlcenter.model.CountingEventBus;
import controlcenter.model.ReadOnlySubject;
import controlcenter.view.BaseView;
import app.core.ViewContentLoader;
import app.widget.HeaderBar;
import app.cluster4.ClusterIdGenerator;
import app.runtime.DashboardEvents;
import app.runtime.ThrowableHelper;
import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;
import dashboard2.DashboardDataProvider;
import dashboard2.DashboardServiceProvider;
import dashboard.metrics.DashboardEvent;
import dashboard.metrics.MetricsHistory;
import dashboard.metrics.MetricsSnapshot;
import model.ChartSettingsProvider;
import model.License;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;

public class DashboardView
        extends BaseView
        implements AttentionLogView {

    /**
     * Serves as the root id, the view id and the view name, and its length sets the offset
     * getUriParameter cuts from the URI fragment.
     */
    public static final String VIEW_NAME = "Dashboard";
    public static final Resource ICON = FontAwesome.HOME;
    public static final String MENU_ENTRY_STYLE = "dashboard-menu-entry";
    public static final String CAPTION = "Dashboard";

    private static final String CAPTION_TEXT = CAPTION;
    private static final String TITLE_STYLE = "hmq-title";
    public static final int DEFAULT_TAB_INDEX = 0;

    public static final String CONNECTIONS_TAB = "Connections";
    public static final String INBOUND_RATE_TAB = "Inbound Publish Rate";
    /**
     * The trailing space is part of the key: getTab's switch and the factory calls match this
     * exact text.
     */
    public static final String OUTBOUND_RATE_TAB = "Outbound Publish Rate ";
    public static final String SUBSCRIPTIONS_TAB = "Subscriptions";
    public static final String RETAINED_MESSAGES_TAB = "Retained Messages";
    public static final String QUEUED_MESSAGES_TAB = "Queued Messages";
    public static final String CLUSTER_NODES_TAB = "Cluster Nodes";

    private CssLayout contentRoot;
    private VerticalLayout dashboardContent;
    private VerticalLayout loadingLayout;
    private ProgressBar progressBar;
    private HorizontalLayout loadingInfoLayout;

    private HorizontalLayout bottomLayout;
    private NodeStatisticsPanel licenseStats;

    private HorizontalLayout middleLayout;
    private AttentionLog graphLog;

    private VerticalLayout connectionsTab;
    private VerticalLayout inboundTab;
    private VerticalLayout outboundTab;
    private VerticalLayout subscriptionsTab;
    private VerticalLayout retainedTab;
    private VerticalLayout queuedTab;
    private VerticalLayout nodesTab;

    private VerticalLayout connectionsGraph;
    private VerticalLayout inboundGraph;
    private VerticalLayout outboundGraph;
    private VerticalLayout subscriptionsGraph;
    private VerticalLayout retainedGraph;
    private VerticalLayout queuedGraph;
    private VerticalLayout nodesGraph;


    /**
     * Runs the body of buildView; the same service is also handed to BaseView.
     */
    @NotNull
    private final ListeningExecutorService executor6;
    @NotNull
    private final DashboardDataProvider dataSource;
    @NotNull
    private final ControlCenterDashboard componentFactory;
    @NotNull
    private final ChartSettingsProvider chartSettings;
    @NotNull
    private final String ownNodeId;
    @NotNull
    private final ComponentEventBus componentEventBus;
    @NotNull
    private final CountingEventBus eventRegistry;
    /**
     * True only from a successful registration in buildView until detach, so neither bus is
     * unregistered for a view that never finished building.
     */
    private boolean registered;

    @NotNull
    private License systemState;

    @Nullable
    private LicenseInfoPanel nodeStats;
    /**
     * Rebuilt as a TreeMap on every refresh, so entries are kept in node-id order when handed to
     * the statistics panel.
     */
    private Map<String, MetricsSnapshot> nodeMap;
    private List<DashboardEvent> nodeLogs;
    /**
     * Stays 0 until buildLayout first reads it from componentFactory; every later read happens in
     * buildLayout or updateLayout.
     */
    private long lastUpdate;
    private String uriParam;
    /**
     * Null until buildView reads it; refreshData returns at once while it is null.
     */
    private UI ui;


    @Inject
    DashboardView(
            @NotNull
                    HeaderBar headerBar,

            @NotNull
                    ViewContentLoader contentLoader,

            @NotNull
                    ComponentEventBus componentEventBus,

            @NotNull
                    CountingEventBus eventRegistry,

            @ControlCenterFrontendExecutor
            @NotNull
                    ListeningExecutorService service,

            @NotNull
                    DashboardServiceProvider dashboardServiceProvider,

            @NotNull
                    ControlCenterDashboard componentFactory,

            @NotNull
                    ChartSettingsProvider chartSettings,

            @NotNull
                    ClusterIdGenerator clusterIdGenerator) {
        super(headerBar, contentLoader, service);

        this.executor6 = service;
        // The data source is fetched once here, and every later refresh reads from the same
        // instance.
        this.dataSource = dashboardServiceProvider.getService();
        this.componentFactory = componentFactory;
        this.chartSettings = chartSettings;
        this.ownNodeId = clusterIdGenerator.getClusterId();
        this.componentEventBus = componentEventBus;
        this.eventRegistry = eventRegistry;
        // Gives systemState a value before the first refresh, which replaces it with a fresh
        // getConfig result.
        systemState = dataSource.getConfig();
        registered = false;
    }

    /**
     * Chooses between buildLayout and updateLayout in refreshLayout; buildLayout sets it and
     * detach clears it.
     */
    @VisibleForTesting
    boolean layoutBuilt;

    @Override
    @NotNull
    public ListenableFuture<Component> buildView() {
        // Any exception before future.set goes to setException, so callers see the failure through
        // the future; if it is thrown before the registrations, the view joins neither bus.
        final SettableFuture<Component> future = SettableFuture.create();
        executor6.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    contentRoot = createRootLayout();
                    contentRoot.addStyleName("hmq-no-styles");

                    dashboardContent = new StyledVerticalLayout();
                    dashboardContent.setSizeFull();
                    dashboardContent.setVisible(false);
                    dashboardContent.setSpacing(true);

                    // Must come before refreshData, because refreshData does nothing while ui is
                    // null.
                    ui = getUI();
                    uriParam = getUriParameter(ui);
                    // The factory receives this view before the first refresh, so it is set up
                    // before any createTab or createFullGraph call.
                    componentFactory.initialize(DashboardView.this);
                    // The first refresh runs before the registrations below, so this build cannot
                    // be disturbed by a ReadOnlySubject arriving at the same time.
                    refreshData();

                    dashboardContent.setId("hmq-content");
                    dashboardContent.setStyleName("hmq-dashboard");

                    contentRoot.addComponent(dashboardContent);
                    contentRoot.setId(VIEW_NAME);
                    // Registration happens only after the root layout is fully assembled.
                    componentEventBus.registerComponent(DashboardView.this);
                    eventRegistry.register(DashboardView.this);
                    registered = true;

                    future.set(contentRoot);
                } catch (final Exception e) {
                    future.setException(e);
                }
            }
        });
        return future;
    }

    @Override
    public void detach() {
        if (registered) {
            componentEventBus.unregisterComponent(this);
            eventRegistry.unregister(this);
            registered = false;
        }
        // Clearing this makes the next refresh after reattaching build fresh components instead of
        // updating the old ones.
        layoutBuilt = false;
        super.detach();
    }

    @NotNull
    private String getUriParameter(final UI ui) {
        try {
            // "Dashboard" has 9 characters, so the text from index 11 on is returned; a fragment
            // "!Dashboard/abc" yields "abc". A null fragment, or one shorter than 11 characters,
            // throws and yields "".
            return ui.getPage().getUriFragment().substring(VIEW_NAME.length() + 2);
        } catch (final Exception e) {
            return "";
        }
    }

    @Subscribe
    public void onEvent(final ReadOnlySubject event) {
        // While detached, only eventRegistry is left and registered stays true, so a later detach
        // still calls both unregister methods.
        if (!isAttached()) {
            if (registered) {
                eventRegistry.unregister(this);
            }
            return;
        }
        refreshData();
    }

    /**
     * Called from the executor thread or from the event bus; does nothing while no UI is set.
     */
    void refreshData() {
        if (ui == null) {
            return;
        }
        this.systemState = dataSource.getConfig();
        final Map<String, MetricsHistory> nodeInfos = dataSource.getNodeInfos();
        final MetricsHistory ownNode = nodeInfos.get(ownNodeId);
        // If the own node has no history, nothing is updated, and on a first refresh the loading
        // layout stays shown.
        if (ownNode == null) {
            return;
        }

        // Cluster node counts come from this node's own history, while per-node statistics use the
        // whole map.
        componentFactory.setClusterNodeCounts(ownNode.getNodeCounts());
        componentFactory.setNodeStatistics(nodeInfos);

        this.nodeMap = new TreeMap<>();
        for (final MetricsHistory node : nodeInfos.values()) {
            final MetricsSnapshot snapshot = node.getSnapshot();
            // A history whose window factor is below 2 (for example 0 or 1) gets uptime and start
            // time set to 0 on its snapshot before the map is filled.
            if (node.getWindowFactor() < 2) {
                snapshot.setUptime(0L);
                snapshot.setStartTime(0L);
            }
            nodeMap.put(node.getNodeId(), node.getSnapshot());
        }
        this.nodeLogs = dataSource.getAlarms();

        // This runs on the executor thread or an event-bus thread, so UI changes need the session
        // lock; the finally block releases it even when a step throws.
        VaadinSession session = ui.getSession();
        session.lock();
        try {
            // On the very first refresh lastUpdate is still 0, because buildLayout has not read it
            // yet. Later refreshes change the shown panel, so this needs the lock too.
            setupStatsPanel();
            refreshLayout();
            // Relies on createLoadingLayout having set loadingLayout. The first successful pass
            // swaps the loading layout for the content, and later passes find it already hidden.
            if (loadingLayout.isVisible()) {
                loadingLayout.setVisible(false);
                dashboardContent.setVisible(true);
            }
            // Sends the changes to the browser without waiting for a client request.
            ui.push();
        } catch (final Exception e) {
            // Exceptions are handed to ThrowableHelper.rethrowIfError instead of escaping
            // directly, and the finally block still unlocks.
            ThrowableHelper.rethrowIfError(e);
        } finally {
            session.unlock();
        }
    }

    @Override
    public VerticalLayout createLoadingLayout() {
        // Kept in a field so refreshData can hide it and getOrCreateLoadingLayout can return it;
        // it starts visible while dashboardContent starts hidden.
        loadingLayout = new StyledVerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        loadingLayout.setVisible(true);
        progressBar = new ProgressBar();
        progressBar.setStyleName("hmq-loading-progress");
        progressBar.setEnabled(false);
        // An indeterminate bar animates without a known progress value, which fits a wait of
        // unknown length.
        progressBar.setIndeterminate(true);

        loadingInfoLayout = new StyledHorizontalLayout();
        loadingInfoLayout.setStyleName("hmq-loading-refresh-info");
        final Label label = new Label("Refreshing Dashboard Data....");
        loadingInfoLayout.addComponent(label);

        final Label label1 = new Label("Depending on the number of cluster nodes this can take a few seconds.");
        label1.setStyleName("hmq-loading-take-time-info");

        loadingLayout.addComponents(progressBar, loadingInfoLayout, label1);
        return loadingLayout;
    }


    /**
     * Builds on the first call after construction or detach and updates on every later call.
     * Either way the refresh is tracked.
     */
    private void refreshLayout() {
        if (layoutBuilt) {
            updateLayout();
        } else {
            buildLayout();
        }
        DashboardEvents.track(DashboardEvents.DASHBOARD_REFRESH);
    }


    /**
     * Order matters here: tabs and full graphs come first, then lastUpdate is read, and only then
     * are the attention log and stats panel given that timestamp.
     */
    void buildLayout() {

        HorizontalLayout layout = new StyledHorizontalLayout();
        layout.setSizeFull();
        layout.setId("dashboard-tabs");
        layout.setMargin(true);
        layout.setStyleName("hmq-dashboard-top");
        connectionsGraph = new StyledVerticalLayout();

        // -------------- Setup middle layout + tabs -------------------------

        setupTabs(true);
        middleLayout = new StyledHorizontalLayout();
        middleLayout.setSizeFull();
        middleLayout.setSpacing(true);
        middleLayout.setId("dashboard-graph-log");
        middleLayout.setStyleName("hmq-dashboard-middle");

        // Each full graph is kept in its field so getTab can hand it out by tab name.
        setupTabComponents(true);
        lastUpdate = componentFactory.getLastUpdate();
        setupGraphs(true);

        // --------------- Setup bottom layout + stats -----------------

        bottomLayout = new StyledHorizontalLayout();
        bottomLayout.setSizeFull();
        bottomLayout.setSpacing(true);
        bottomLayout.setId("dashboard-license-stats");
        bottomLayout.setStyleName("hmq-dashboard-bottom");
        // nodeStats already exists from refreshData, so this call updates it with the lastUpdate
        // just read in place of the 0 it got moments earlier.
        setupStatsPanel();
        setupLicenseStats(true);

        bottomLayout.addComponents(nodeStats, licenseStats);
        // Node stats take 35% of the bottom row and license statistics 65%.
        bottomLayout.setExpandRatio(nodeStats, 0.35f);
        bottomLayout.setExpandRatio(licenseStats, 0.65f);


        // ----------------- Final dashboard structure ---------------------

        layout.addComponents(
                connectionsTab,
                inboundTab,
                outboundTab,
                subscriptionsTab,
                retainedTab,
                queuedTab,
                nodesTab
        );

        // Only the connections graph is placed in the middle row; the other graphs stay in their
        // fields, reachable through getTab.
        middleLayout.addComponents(connectionsGraph, graphLog);
        middleLayout.setExpandRatio(connectionsGraph, 0.55f);
        middleLayout.setExpandRatio(graphLog, 0.45f);

        // Top tabs, then graph and log, then statistics, stacked in that order inside the
        // initially hidden content layout.
        dashboardContent.addComponents(layout, middleLayout, bottomLayout);
        layoutBuilt = true;
    }

    /**
     * Creates no new components; it updates the ones buildLayout stored in fields, so it must only
     * run after buildLayout.
     */
    private void updateLayout() {

        setupTabComponents(false);
        setupTabs(false);
        lastUpdate = componentFactory.getLastUpdate();
        setupGraphs(false);
        setupLicenseStats(false);
    }

    void setupGraphs(boolean create) {
        if (create) {
            // The attention log keeps the ui reference; updates reuse it and pass only new alarms,
            // timestamp and settings.
            graphLog = new AttentionLog(nodeLogs, lastUpdate, ui, chartSettings.getSettings());
        } else {
            graphLog.update(nodeLogs, lastUpdate, chartSettings.getSettings());
        }
    }

    void setupLicenseStats(boolean create) {
        if (create) {
            // The own node id and URI parameter are fixed at creation; later updates pass only the
            // new node map.
            licenseStats = new NodeStatisticsPanel(nodeMap, ownNodeId, uriParam, ui);
        } else {
            licenseStats.updateStatistics(nodeMap);
        }
    }

    void setupTabs(boolean create) {
        if (create) {
            // The name given to createTab is the same key used later for updateTab and getTab.
            connectionsTab = componentFactory.createTab(CONNECTIONS_TAB);
            connectionsTab.setStyleName("hmq-dashboard-tab connections");
            inboundTab = componentFactory.createTab(INBOUND_RATE_TAB);
            inboundTab.setStyleName("hmq-dashboard-tab incoming");
            outboundTab = componentFactory.createTab(OUTBOUND_RATE_TAB);
            outboundTab.setStyleName("hmq-dashboard-tab outgoing");
            subscriptionsTab = componentFactory.createTab(SUBSCRIPTIONS_TAB);
            subscriptionsTab.setStyleName("hmq-dashboard-tab subscriptions");
            retainedTab = componentFactory.createTab(RETAINED_MESSAGES_TAB);
            retainedTab.setStyleName("hmq-dashboard-tab retained");
            queuedTab = componentFactory.createTab(QUEUED_MESSAGES_TAB);
            queuedTab.setStyleName("hmq-dashboard-tab queued");
            nodesTab = componentFactory.createTab(CLUSTER_NODES_TAB);
            nodesTab.setStyleName("hmq-dashboard-tab nodes");
        } else {
            componentFactory.updateTab(CONNECTIONS_TAB);
            componentFactory.updateTab(INBOUND_RATE_TAB);
            componentFactory.updateTab(OUTBOUND_RATE_TAB);
            componentFactory.updateTab(SUBSCRIPTIONS_TAB);
            componentFactory.updateTab(RETAINED_MESSAGES_TAB);
            componentFactory.updateTab(QUEUED_MESSAGES_TAB);
            componentFactory.updateTab(CLUSTER_NODES_TAB);
        }
    }

    void setupTabComponents(boolean create) {
        if (create) {
            connectionsGraph = componentFactory.createFullGraph(CONNECTIONS_TAB);
            inboundGraph = componentFactory.createFullGraph(INBOUND_RATE_TAB);
            outboundGraph = componentFactory.createFullGraph(OUTBOUND_RATE_TAB);
            subscriptionsGraph = componentFactory.createFullGraph(SUBSCRIPTIONS_TAB);
            retainedGraph = componentFactory.createFullGraph(RETAINED_MESSAGES_TAB);
            queuedGraph = componentFactory.createFullGraph(QUEUED_MESSAGES_TAB);
            nodesGraph = componentFactory.createFullGraph(CLUSTER_NODES_TAB);
        } else {
            // Index 1 of each tab is the component whose label is refreshed, so every tab from
            // createTab must hold at least two components or getComponent throws.
            componentFactory.updateLabel(connectionsTab.getComponent(1), CONNECTIONS_TAB);
            componentFactory.updateLabel(inboundTab.getComponent(1), INBOUND_RATE_TAB);
            componentFactory.updateLabel(outboundTab.getComponent(1), OUTBOUND_RATE_TAB);
            componentFactory.updateLabel(subscriptionsTab.getComponent(1), SUBSCRIPTIONS_TAB);
            componentFactory.updateLabel(retainedTab.getComponent(1), RETAINED_MESSAGES_TAB);
            componentFactory.updateLabel(queuedTab.getComponent(1), QUEUED_MESSAGES_TAB);
            componentFactory.updateLabel(nodesTab.getComponent(1), CLUSTER_NODES_TAB);
        }
    }

    /**
     * Names are matched exactly and anything unmatched falls to nodesGraph: "Outbound Publish
     * Rate" without its trailing space returns nodesGraph. A null name throws
     * NullPointerException, and before buildLayout every field is still null.
     */
    public VerticalLayout getTab(String tabName) {
        switch (tabName) {
            case CONNECTIONS_TAB:
                return connectionsGraph;
            case INBOUND_RATE_TAB:
                return inboundGraph;
            case OUTBOUND_RATE_TAB:
                return outboundGraph;
            case SUBSCRIPTIONS_TAB:
                return subscriptionsGraph;
            case RETAINED_MESSAGES_TAB:
                return retainedGraph;
            case QUEUED_MESSAGES_TAB:
                return queuedGraph;
            case CLUSTER_NODES_TAB:
            default:
                return nodesGraph;
        }
    }


    @Override
    public String getTitle() {
        return CAPTION_TEXT;
    }

    @Override
    public String getTitleStyle() {
        return TITLE_STYLE;
    }

    @Override
    public String getViewId() {
        return VIEW_NAME;
    }

    @Override
    public String getViewName() {
        return VIEW_NAME;
    }


    @Override
    public VerticalLayout getViewLayout() {
        return dashboardContent;
    }

    @Override
    public VerticalLayout getOrCreateLoadingLayout() {
        // Returns null until createLoadingLayout has run; it never creates a layout itself.
        return loadingLayout;
    }

    public HorizontalLayout getGraphLayout() {
        return middleLayout;
    }

    public VerticalLayout getGraphPanel() {
        return graphLog;
    }

    // ---------------------------------------------------------------------

    private void setupStatsPanel() {
        // Creates the panel on the first call and updates it afterwards. Because refreshData calls
        // this before updateLayout reads the timestamp, later refreshes pass the lastUpdate from
        // the previous refresh.
        final int nodeCount = dataSource.getNodeCount();
        if (nodeStats == null) {
            nodeStats = new LicenseInfoPanel(systemState, ui, lastUpdate, nodeCount);
        } else {
            nodeStats.update(systemState, lastUpdate, nodeCount);
        }
    }

}
