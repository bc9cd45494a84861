/*
 * Builds a dashboard page of dropped-message metrics: a stacked line chart, a reason pie chart and
 * a tables layout, all fed from the node metrics map returned by the injected metrics provider.
 * buildView does the construction on the frontend executor and hands the finished root layout back
 * through a future. A separate loading layout stays visible until the first data refresh swaps it
 * for the content. After construction the view listens on the event bus: each refresh event
 * re-reads the metrics and pushes the updated charts under the session lock, and detach undoes the
 * registrations.
 */
package analytics;

import controlcenter.model.ComponentEventBus;
import controlcenter.model.CountingEventBus;
import controlcenter.model.GuestSubject;
import controlcenter.model.SessionAuthenticationState;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import controlcenter.ControlCenterFrontendExecutor;
import controlcenter.view.BaseView;

import model.LicenseFeature;

import metrics.dropped.BrabeVexMetricsServiceProvider;
import metrics.dropped.BrabeVexMetricsView;

import app.widget.HeaderBar;
import app.widget.HelpButton;

import app.core.ViewContentLoader;

import app.controlcenter.ControlCenterService;

import auth.PermissionChecks;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;

import minetra.SlidingWindowStore;

import java.util.Map;

import javax.inject.Inject;

/**
 * Dropped-message view: a stacked line chart and a reason pie chart over per-node sliding-window
 * metrics, plus the tables from BrabeVexTablesLayout. Its content is built on the frontend
 * executor rather than the request thread.
 */
public class DroppedMessagesView extends BaseView
{
    // Constants
    // ---------------------------------------------------------------------------------------------

    public static final String TITLE = "Dropped Messages";
    public static final Resource ICON = FontAwesome.CARET_RIGHT;
    public static final String VIEW_ID = "DroppedMessages";
    private static final String TITLE_TEXT = "Dropped Messages";
    private static final String TITLE_STYLE = "hmq-title";

    public static final int MAX_ROWS = 7;

    // Data
    // ---------------------------------------------------------------------------------------------

    private final BrabeVexMetricsView dataProvider;

    // Parts of the UI
    // --------------------------------------------------------------------------------------------

    private CssLayout rootLayout;
    private VerticalLayout contentLayout;
    /**
     * Null until addSessionTable runs. refreshData treats null as not yet built and does nothing.
     */
    private BrabeVexTablesLayout dataLoader;

    private HorizontalLayout chartsLayout;
    private HorizontalLayout reasonChartLayout;

    /**
     * Created only by createLoadingLayout. refreshData hides it, so that method must have run
     * before the first refresh.
     */
    private VerticalLayout loadingLayout;
    private ProgressBar loadingProgress;
    private HorizontalLayout loadingInfoLayout;
    /**
     * Lets refreshData refresh the tables layout once, on its first run past the early return.
     * Later refreshes update only the charts.
     */
    private boolean firstLoad = true;
    /**
     * Set after both registrations in buildView and read by detach, so detach unregisters only
     * what was actually registered.
     */
    private boolean registered;

    // Services
    // ---------------------------------------------------------------------------------------------

    private final ListeningExecutorService executor;
    private final ComponentEventBus viewRegistry;
    private final CountingEventBus eventBus;
    private final ControlCenterService clientIdentity;
    /**
     * Captured on the executor in buildView. refreshData and the authentication handler use it to
     * lock the session and push, and refreshData returns early while it is null.
     */
    private UI ui;

    // Charts
    // ---------------------------------------------------------------------------------------------

    private final MetricLineChart droppedChart;
    private final MetricPieChart reasonChart;


    /**
     * Only stores collaborators. No UI is built here; buildView does that later on the executor.
     */
    @Inject
    DroppedMessagesView(
            final HeaderBar headerBar, final ViewContentLoader viewContentLoader,
            final ComponentEventBus viewRegistry, @ControlCenterFrontendExecutor final ListeningExecutorService executor,
            final MetricLineChart metricLineChart, final ControlCenterService clientIdentity,
            final MetricPieChart metricPieChart, final BrabeVexMetricsServiceProvider metricsServiceProvider,
            final CountingEventBus eventBus)
    {
        super(headerBar, viewContentLoader, executor);
        this.executor = executor;
        droppedChart = metricLineChart;
        this.clientIdentity = clientIdentity;
        reasonChart = metricPieChart;
        dataProvider = metricsServiceProvider.get();
        this.viewRegistry = viewRegistry;
        this.eventBus = eventBus;
    }


    /**
     * Returns at once with an unfinished future. The executor task later completes it with the
     * root layout, or with the bare root layout after an error redirect, or fails it with any
     * exception thrown during construction.
     */
    @Override
    public ListenableFuture<Component> buildView()
    {
        // <---- Defer the init so we can load in background thread

        final SettableFuture future = SettableFuture.create();

        // All construction below runs on the executor thread, so the session-bound Vaadin calls
        // are wrapped in explicit session locks.
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {

                try
                {
                    rootLayout = createRootLayout();
                    contentLayout = new StyledVerticalLayout();
                    contentLayout.setId("hmq-content");
                    // The content stays hidden until refreshData shows it and hides the loading
                    // layout.
                    contentLayout.setVisible(false);

                    ui = getUI();
                    // Registration happens before the permission check, so a denied view is
                    // registered too, and detach must still clean it up.
                    viewRegistry.registerComponent(DroppedMessagesView.this);
                    eventBus.register(DroppedMessagesView.this);
                    registered = true;

                    final String username = getUsername(ui);


                    // Users without the dropped-messages permission are sent to the Error view.
                    // The future still completes, with the bare root layout, and nothing else is
                    // built.
                    if (!PermissionChecks.canViewDroppedMessages(clientIdentity, username))
                    {
                        final VaadinSession session = ui.getSession();
                        session.lock();
                        try
                        {
                            ui.getNavigator().navigateTo("Error");
                            future.set(rootLayout);
                        }
                        finally
                        {
                            session.unlock();
                        }

                        return;
                    }

                    droppedChart.setUi(ui);
                    // This runs on the executor, so the session's browser details are read under its lock.
                    ui.getSession().lock();
                    try
                    {
                        // The browser locale decides how the pie chart formats its numbers.
                        reasonChart.setNumberFormatLocale(ui.getPage().getWebBrowser().getLocale());
                    }
                    finally
                    {
                        ui.getSession().unlock();
                    }
                    // Must follow the creation of contentLayout, because buildCharts appends the
                    // charts row to it.
                    buildCharts();

                    // Must run before refreshData, which does nothing while dataLoader is null.
                    // The two flags decide whether IP addresses and client identifiers are shown
                    // in the tables.
                    addSessionTable(PermissionChecks.canSeeIp(clientIdentity, username), PermissionChecks.canSeeClientId(clientIdentity, username));
                    // This is the first refresh. With ui and dataLoader now set, it fills the
                    // charts, refreshes the tables once and swaps the loading layout for the
                    // content.
                    refreshData();

                    rootLayout.addComponents(contentLayout);


                    rootLayout.setId(VIEW_ID);

                    //<---- Init done, callback with layout
                    future.set(rootLayout);
                }
                catch (final Exception e)
                {
                    // Failing the future passes any construction error on to whoever waits on
                    // buildView, so it is not lost on the executor thread.
                    future.setException(e);
                }
            }
        });

        return future;
    }

    @Override
    public void detach()
    {
        // Unregisters only when buildView registered the view; leaving before that registered nothing.
        if (registered)
        {
            viewRegistry.unregisterComponent(this);
            eventBus.unregister(this);
            registered = false;
        }
        super.detach();
    }

    /**
     * Called by the event bus for each GuestSubject event. A view that is no longer attached
     * unregisters itself instead of refreshing, so it stops receiving later events.
     */
    @Subscribe
    public void onDataRefreshed(final GuestSubject update)
    {

        if (!isAttached())
        {
            eventBus.unregister(this);
        }
        else
        {
            refreshData();
        }
    }

    @Subscribe
    public void onAnalysisStatusChanged(final SessionAuthenticationState event)
    {
        if (!isAttached())
        {
            return;
        }

        // The page reloads only when the event reports an unauthenticated state for
        // CONTROL_CENTER_ANALYSIS. Any other feature, or an authenticated state, changes nothing.
        if (!event.isAuthenticated() && event.getSession() == LicenseFeature.CONTROL_CENTER_ANALYSIS)
        {
            final VaadinSession session = ui.getSession();

            // With no session there is nothing to lock or reload.
            if (session != null)
            {
                session.lock();
                try
                {
                    ui.getPage().reload();
                    // push sends the reload to the browser without waiting for a client request.
                    ui.push();
                }
                finally
                {
                    session.unlock();
                }
            }
        }
    }


    // Refresh data
    // ---------------------------------------------------------------------------------------------
    private void refreshData()
    {
        // Returns quietly until buildView has captured the UI and built the tables, so refresh
        // events that arrive earlier are ignored.
        if (ui == null || dataLoader == null)
        {
            return;
        }


        // Metrics are fetched before the session lock is taken, so the lock is held only for the
        // UI updates.
        final ImmutableMap<String, SlidingWindowStore> metrics = dataProvider.getNodeMetrics();

        final VaadinSession session = ui.getSession();
        session.lock();
        try
        {
            updateChartData(metrics);
            loadingLayout.setVisible(false);
            contentLayout.setVisible(true);

            if (firstLoad)
            {
                dataLoader.refreshData();
                firstLoad = false;
            }

            // The pie chart and its title row are shown only while the chart reports data. Both
            // are toggled together, so no title is left above an empty chart.
            if (!reasonChart.hasNoData())
            {
                reasonChart.setVisible(true);
                reasonChartLayout.setVisible(true);
            }
            else
            {
                reasonChart.setVisible(false);
                reasonChartLayout.setVisible(false);
            }
            // Sends every change made under this lock to the browser in one round.
            ui.push();
        }
        finally
        {
            session.unlock();
        }
    }

    /**
     * Builds a two-column charts row, each column a title bar with a help button above its chart,
     * and appends it to contentLayout. It also assigns reasonChartLayout, the pie chart's title
     * row that refreshData shows and hides.
     */
    private void buildCharts()
    {
        chartsLayout = new StyledHorizontalLayout();
        chartsLayout.setSizeFull();
        chartsLayout.setMargin(true);
        chartsLayout.setSpacing(true);

        final VerticalLayout dropsLayout = new StyledVerticalLayout();
        final VerticalLayout reasonLayout = new StyledVerticalLayout();

        final HorizontalLayout droppedTitle = new StyledHorizontalLayout();
        reasonChartLayout = new StyledHorizontalLayout();

        droppedTitle.setStyleName("hmq-sub-title");
        droppedTitle.addStyleName("hmq-chart-title");

        reasonChartLayout.setStyleName("hmq-sub-title");
        reasonChartLayout.addStyleName("hmq-chart-title");

        final Label droppedTitleLabel = new Label("Dropped Messages per Reason (stacked)");
        final Label reasonTitleLabel = new Label("Dropped Message Reasons");
        final HelpButton droppedHelpButton = createDroppedChart();
        final HelpButton reasonHelpButton = createReasonChart();

        droppedTitle.addComponents(droppedTitleLabel, droppedHelpButton);
        reasonChartLayout.addComponents(reasonTitleLabel, reasonHelpButton);

        dropsLayout.addComponents(droppedTitle, droppedChart);
        reasonLayout.addComponents(reasonChartLayout, reasonChart);

        chartsLayout.addComponents(dropsLayout, reasonLayout);
        // The line chart column gets the expanding space, while the pie chart column stays at a
        // fixed 450 pixels.
        chartsLayout.setExpandRatio(dropsLayout, 0.65f);
        reasonLayout.setWidth(450, Sizeable.Unit.PIXELS);

        contentLayout.addComponent(chartsLayout);
    }

    private HelpButton createReasonChart()
    {
        final HelpButton reasonHelpButton = new HelpButton("Dropped Message Reasons", ui);
        String reasonLine1 = "Shows the total number of dropped messages per reason and the percentage.";
        String reasonLine2 = "To select or deselect a reason, click the name of the reason.";
        reasonHelpButton.addLines(reasonLine1, reasonLine2);
        return reasonHelpButton;
    }

    private HelpButton createDroppedChart()
    {
        final HelpButton droppedHelpButton = new HelpButton("Dropped Messages", ui);
        String droppedLine1 = "Shows the number of messages that were dropped per reason in the previous hour.";
        String droppedLine2 = "To select or deselect a reason, click the name of the reason.";
        String droppedLine3 = "Measurement data is added to the chart every 10 seconds.";
        droppedHelpButton.addLines(droppedLine1, droppedLine2, droppedLine3);
        return droppedHelpButton;
    }

    private void addSessionTable(final boolean hasAccessIP, final boolean hasAccessInspection)
    {
        // The IP and inspection flags are passed straight to the tables layout, which shares the
        // metrics provider with the charts.
        dataLoader = new BrabeVexTablesLayout(dataProvider, getUI(), hasAccessIP, hasAccessInspection);
        contentLayout.addComponent(dataLoader);
    }


    // Helper
    // ---------------------------------------------------------------------------------------------

    private void updateChartData(final @NotNull Map<String, SlidingWindowStore> metrics)
    {
        // Both charts receive the same map, keyed per node, so they show the same snapshot.
        droppedChart.setMetrics(metrics);
        reasonChart.setMetrics(metrics);
    }

    // View properties
    // --------------------------------------------------------------------------------------------

    @Override
    public String getTitle()
    {
        return TITLE;
    }

    @Override
    public String getTitleStyle()
    {
        return TITLE_STYLE;
    }

    @Override
    public String getViewId()
    {
        return VIEW_ID;
    }

    @Override
    public String getViewName()
    {
        return VIEW_ID;
    }

    @Override
    public VerticalLayout getViewLayout()
    {
        return contentLayout;
    }

    /**
     * Returns the field as it is, which is null until createLoadingLayout has run.
     */
    @Override
    public VerticalLayout getOrCreateLoadingLayout() {
        return loadingLayout;
    }

    @Override
    public VerticalLayout createLoadingLayout()
    {
        // Builds the panel shown while data is fetched: an indeterminate, disabled progress bar
        // plus two info labels. refreshData later hides the layout stored here.
        loadingLayout = new StyledVerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        loadingLayout.setVisible(true);

        loadingProgress = new ProgressBar();

        loadingProgress.setStyleName("hmq-loading-progress");
        loadingProgress.setEnabled(false);
        loadingProgress.setIndeterminate(true);


        loadingInfoLayout = new StyledHorizontalLayout();
        loadingInfoLayout.setStyleName("hmq-loading-refresh-info");

        final Label loadingLabel = new Label("Refreshing Dropped Message Data....");
        loadingInfoLayout.addComponent(loadingLabel);

        final Label takeALittleMoment = new Label("Depending on the number of cluster nodes this can take a few seconds.");
        takeALittleMoment.setStyleName("hmq-loading-take-time-info");

        loadingLayout.addComponents(loadingProgress, loadingInfoLayout, takeALittleMoment);

        return loadingLayout;
    }
}
