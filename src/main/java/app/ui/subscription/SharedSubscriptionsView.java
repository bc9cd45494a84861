package app.ui.subscription;

import cluster4.ClusterStore;

import config2.ConfigReader;

import app.widget.HeaderBar;
import app.widget.HelpButton;
import app.widget.NoSnapshotLabel;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import app.ui.pagination.SharedSubscriptionView;

import app.controlcenter.ControlCenterService;

import cluster.sharedsubscription.SharedSubscriptionKey;

import controlcenter.model.CountingEventBus;
import controlcenter.ControlCenterExecutor;
import controlcenter.ControlCenterFrontendExecutor;
import layouts.StyledVerticalLayout;
import app.core.ViewContentLoader;
import trace.shared.SharedSubscriptionTraceFilter;
import app.ui.resources.ImageResources;
import auth.PermissionChecks;
import storage.DataDirectory;
import controlcenter.view.SnapshotView;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The View that shows the snapshot for shared subscriptions. */
public class SharedSubscriptionsView extends SnapshotView<String, SharedSubscriptionKey> {

    /** The title of this view. Displayed in the menu tree and on view page. */
    public static final String TITLE = "Shared Subscriptions";

    /** The icon for this menu item. */
    public static final Resource ICON = FontAwesome.CARET_RIGHT;

    /** The menu item id for this view. */
    public static final String MENU_ENTRY_ID = "shared-subscriptions-menu-entry";

    /** The position of this menu item in the menu tree. */
    public static final int POSITION = 2;

    /** The view name for this view. */
    public static final String VIEW_NAME = "SharedSubscriptions";

    /** The logger for shared subscriptions view. */
    final static Logger LOG = LoggerFactory.getLogger(SharedSubscriptionsView.class);

    private static final String TITLE_TEXT = TITLE;
    private static final String HEADER_STYLE = "hmq-title";

    /**
     * Runs the cluster version check callback and the refresh listener, so that work never uses
     * the frontend executor.
     */
    @NotNull
    private final ListeningExecutorService callbackExecutor;

    /**
     * Package-private because ClusterVersionCallback uses it to run the snapshot-loaded callback.
     * buildView also runs on it.
     */
    @NotNull
    final ListeningExecutorService frontendExecutor;

    @NotNull
    private final ControlCenterService settings;

    @NotNull
    private final CountingEventBus eventBus;

    @NotNull
    private final ClusterStore clusterService;

    /**
     * Inject all necessary components to build the shared subscription view.
     *
     * @param headerBar         The header bar to show in this view.
     * @param contentLoader     The component to manage window title and loading indicator.
     * @param callbackExecutor  The executor for handling callbacks.
     * @param frontendExecutor  The executor for user space interaction.
     * @param controlCenterService  The user settings to read specific configuration about the control center.
     * @param eventBus       The event bus for component communication.
     * @param clusterService    The service for cluster API access.
     * @param view              The view for displaying paginated subscription data.
     * @param noSnapshotLabel   The label when no snapshot was loaded yet.
     * @param digestService     The data storage.
     * @param settingsRetriever The user configuration storage.
     */
    @Inject
    protected SharedSubscriptionsView(@NotNull final HeaderBar headerBar,
                                      @NotNull final ViewContentLoader contentLoader,
                                      @ControlCenterExecutor @NotNull final ListeningExecutorService callbackExecutor,
                                      @ControlCenterFrontendExecutor @NotNull final ListeningExecutorService frontendExecutor,
                                      @NotNull final ControlCenterService controlCenterService,
                                      @NotNull final CountingEventBus eventBus,
                                      @NotNull final ClusterStore clusterService,
                                      @NotNull final SharedSubscriptionView view,
                                      @NotNull final NoSnapshotLabel noSnapshotLabel,
                                      @NotNull final DataDirectory digestService,
                                      @NotNull final ConfigReader settingsRetriever) {
        // The event bus goes to the superclass and is kept here too, because buildView registers
        // this view on it.
        super(headerBar, contentLoader, frontendExecutor, digestService, view, noSnapshotLabel, "shared-subscriptions", settingsRetriever, eventBus);
        this.callbackExecutor = callbackExecutor;
        this.frontendExecutor = frontendExecutor;
        this.settings = controlCenterService;
        this.eventBus = eventBus;
        this.clusterService = clusterService;
    }

    /**
     * Builds the whole shared subscription view.
     *
     * @return The component to display.
     */
    @NotNull
    @Override
    public ListenableFuture<Component> buildView() {

        // The whole build runs on the frontend executor. The returned future completes with the
        // root layout.
        return frontendExecutor.submit(() -> {

            // rootLayout, viewLayout and ui are assigned here. reload() and the version
            // callbacks read them later, so they must be set before checkClusterVersion starts.
            rootLayout = createRootLayout();

            // enable the control center events
            eventBus.register(this);

            // initialize the main content panel
            viewLayout = new StyledVerticalLayout();
            viewLayout.setSpacing(true);
            viewLayout.setMargin(true);
            viewLayout.setId("hmq-content");

            // The UI is captured so that work on other threads can reach its session.
            // buildSnapshotInfo and reload() both read ui.
            ui = getUI();

            // check the permission for this view first
            if (!PermissionChecks.canViewSharedSubscriptions(settings, getUsername(ui))) {

                // This code does not run on a request thread, so navigating needs the session
                // lock. On a denied check the root layout is returned without the content panel.
                final VaadinSession session = ui.getSession();
                session.lock();
                try {
                    ui.getNavigator().navigateTo("Error");
                    return rootLayout;
                } finally {
                    session.unlock();
                }

            }

            // Must come after ui is set, because the help button is built with it.
            buildSnapshotInfo();

            // add main content
            rootLayout.addComponent(viewLayout);

            // Check if the cluster nodes support the feature by checking if the version is equal or above to 4.4.0
            // If supported, init snapshot layout and refresh the snapshot
            // If not supported, reload view with a message displaying that
            checkClusterVersion(rootLayout, viewLayout, loadingLayout, ui);

            // Returned before the version check finishes. The content is added later by
            // SnapshotLoadedCallback, or replaced by reload().
            return rootLayout;
        });
    }

    @NotNull
    @Override
    public Button.ClickListener createRefreshListener() {
        // Each click gets a listener that runs on the callback executor against the cluster store.
        return new SharedSubscriptionTraceFilter(this, callbackExecutor, clusterService);
    }

    /**
     * @return The status label for view status entry.
     */
    @NotNull
    @Override
    public Label createStatusLabel() {
        return new Label(
                "Not enough disk space available to store temporary data about shared subscription information!");
    }

    /**
     * @return The refresh information label to show below the view status entry.
     */
    @NotNull
    @Override
    public Label createRefreshInfoLabel() {
        return new Label("To view the available shared subscriptions, please refresh the snapshot");
    }

    @NotNull
    @Override
    protected Label createLoadingTimeInfo() {
        return new Label(
                "Depending on the number of available shared subscriptions this can take a few minutes.");
    }

    @NotNull
    @Override
    protected Label createLoadingInfo() {
        return new Label("Refreshing Shared Subscriptions Snapshot ....");
    }

    /**
     * Creates the info menu for the "Shared Subscriptions" Snapshot.
     */
    private void buildSnapshotInfo() {
        // Reads ui, so it is only valid after buildView has assigned it.
        snapshotComponent = new HelpButton("Shared Subscriptions", this.ui);

        final String line1 = "Shows a cluster-wide snapshot of all available shared subscriptions at the moment the snapshot is taken. Use this cluster-wide view to sort, filter, and navigate all available shared subscriptions efficiently.";
        final String line2 = "To take a new snapshot, select <b>Refresh Snapshot</b>.";
        final String line3 = "Based on the number of shared subscriptions that are available in your cluster, snapshot processing time varies.";
        snapshotComponent.addLines(line1, line2, line3);
    }

    /**
     * Checks if the nodes respond with the minimum required version of '4.4.0'
     * which is a requirement to process the shared subscriptions
     *
     * @param rootLayout     The root layout where the whole content will be added.
     * @param versionPanel   The version panel layout.
     * @param cssLayout      The loading layout.
     * @param currentUi      The current UI.
     */
    private void checkClusterVersion(@NotNull final CssLayout rootLayout,
                                     @NotNull final VerticalLayout versionPanel,
                                     @NotNull final VerticalLayout cssLayout,
                                     @NotNull final UI currentUi) {
        // The callback runs on the callback executor, not on a request thread. That is why
        // reload() and SnapshotLoadedCallback lock the session before touching components. A true
        // result leads to reload(), false starts the snapshot, and null shows the creation error.
        Futures.addCallback(
                clusterService.checkNodeRunning("4.4.0"),
                new ClusterVersionCallback(this, currentUi, versionPanel, rootLayout, cssLayout),
                callbackExecutor);
    }

    /**
     * Resets the view back to an info page
     */
    @Override
    public void reload() {
        // A null session means the UI is no longer attached, so there is nothing to update.
        final VaadinSession session = this.ui.getSession();
        if (session == null) {
            return;
        }
        session.lock();
        try {
            // viewLayout is only assigned in buildView. A reload before that fails here.
            Preconditions.checkNotNull(viewLayout);
            viewLayout.removeAllComponents();
            // setStyleName replaces every existing style, so the error style is added afterwards.
            viewLayout.setStyleName("hmq-content");
            viewLayout.addStyleName("hmq-content-error");

            final Label unsupporedFeatureLabel =
                    new Label("<b>This feature is not available until every node in the cluster has the minimum version of 4.4.0.</b>",
                            ContentMode.HTML);
            unsupporedFeatureLabel.setSizeUndefined();

            // The "#!" fragment is handled by the Vaadin navigator and opens the Dashboard view.
            final Label homeLinkLabel = new Label("Click <b><a href='#!Dashboard'>here</a></b> to return to Dashboard.", ContentMode.HTML);

            homeLinkLabel.setSizeUndefined();

            final Image logoImage = new Image();
            logoImage.setSource(ImageResources.logoBlack);
            viewLayout.addComponents(unsupporedFeatureLabel, homeLinkLabel, logoImage);
            viewLayout.setComponentAlignment(unsupporedFeatureLabel, Alignment.MIDDLE_CENTER);
            viewLayout.setComponentAlignment(homeLinkLabel, Alignment.MIDDLE_CENTER);
            viewLayout.setComponentAlignment(logoImage, Alignment.MIDDLE_CENTER);

            // no loading layout visible after reload
            loadingLayout.setVisible(false);

        } finally {
            session.unlock();
        }
    }

    @Override
    protected void showSnapshot() {
        setupPagination("Topic");
        showSnapshotInfo();
    }

    @NotNull
    @Override
    public String formatTimestamp(@NotNull String time) {
        // The time is inserted into the markup as given. For example, "5 minutes" yields
        // "...shared subscriptions <font>5 minutes</font> ago.".
        return "Snapshot of all available shared subscriptions <font>" + time + "</font> ago.";
    }

    @NotNull
    @Override
    public String getTitle() {
        return TITLE;
    }

    @NotNull
    @Override
    public String getTitleStyle() {
        return HEADER_STYLE;
    }

    @NotNull
    @Override
    public String getViewId() {
        return VIEW_NAME;
    }

    @NotNull
    @Override
    public String getViewName() {
        // Same value as getViewId. Both use VIEW_NAME.
        return VIEW_NAME;
    }
}
