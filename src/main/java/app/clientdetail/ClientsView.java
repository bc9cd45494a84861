/*
 * Snapshot view listing the cluster's MQTT sessions. It supplies the shared SnapshotView base with
 * client-specific labels, help text, a connection-status legend and a ClientGrid refresh listener.
 * buildView runs its work on the frontend executor. That work creates the layouts, registers the
 * view with the event registry and checks whether the user may view clients. A refused user is
 * sent to the Error view under the session lock. Otherwise the view adds the help panel and the
 * snapshot layout, starts load(true) and pushes the UI once that load succeeds.
 */
package app.clientdetail;

import app.ui.pagination.ClientTab;
import app.ui.resources.ImageResources;
import app.widget.HeaderBar;
import app.widget.HelpButton;
import app.widget.NoSnapshotLabel;
import app.core.ViewContentLoader;
import app.controlcenter.ControlCenterService;
import auth.PermissionChecks;
import storage.DataDirectory;
import config2.ConfigReader;
import clients.PersistedClient;
import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;
import controlcenter.ControlCenterExecutor;
import controlcenter.ControlCenterFrontendExecutor;
import controlcenter.model.CountingEventBus;
import controlcenter.ui.client.ClientGrid;
import controlcenter.view.SnapshotView;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.Resource;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import javax.inject.Inject;

public class ClientsView extends SnapshotView<String, PersistedClient> {

    public static final String MENU_TITLE = "Clients";
    public static final Resource MENU_ICON = ImageResources.clientsMenuIcon;
    public static final String MENU_ID = "clients-menu-entry";
    public static final int MENU_ORDER = 1;
    public static final String VIEW_NAME = MENU_TITLE;
    private static final String CAPTION = "Clients";
    private static final String TITLE_STYLE = "hmq-title";
    /**
     * Used only by the ClientGrid refresh listener.
     */
    private final @NotNull ListeningExecutorService asyncExecutor;
    /**
     * Frontend executor: it builds the view content and runs the load callback, and it is also
     * passed to the superclass.
     */
    private final @NotNull ListeningExecutorService executorService;
    private final @NotNull ControlCenterService permissions;
    /**
     * Passed to the superclass; buildView also registers this view with it.
     */
    private final @NotNull CountingEventBus registry;
    /**
     * Built once here and added to viewLayout each time showSnapshot runs.
     */
    private final @NotNull HorizontalLayout legend;

    @Inject
    protected ClientsView(
            final @NotNull HeaderBar headerBar,
            final @NotNull ViewContentLoader viewContentLoader,
            final @ControlCenterExecutor @NotNull ListeningExecutorService asyncExecutor,
            final @ControlCenterFrontendExecutor @NotNull ListeningExecutorService executorService,
            final @NotNull ControlCenterService permissions,
            final @NotNull CountingEventBus registry,
            final @NotNull ClientTab clientTab,
            final @NotNull NoSnapshotLabel noSnapshotLabel,
            final @NotNull DataDirectory dataDirectory,
            final @NotNull ConfigReader configReader) {

        // The "client" string and the shared services configure the generic snapshot handling of
        // the superclass.
        super(
                headerBar,
                viewContentLoader,
                executorService,
                dataDirectory,
                clientTab,
                noSnapshotLabel,
                "client",
                configReader,
                registry);
        this.asyncExecutor = asyncExecutor;
        this.executorService = executorService;
        this.permissions = permissions;
        this.registry = registry;

        legend = createLegend();
    }

    @Override
    public @NotNull ListenableFuture<Component> buildView() {

        final ListenableFuture<Component> contentBuilderResult =
                executorService.submit(() -> {

                    this.rootLayout = createRootLayout();
                    registry.register(this);

                    viewLayout = new StyledVerticalLayout();
                    viewLayout.setSpacing(true);
                    viewLayout.setMargin(true);
                    viewLayout.setId("hmq-content");

                    // ui is stored in the field because createInfoPanel reads it later in this
                    // task.
                    ui = getUI();
                    // A user without client view permission gets the Error view and a root layout
                    // without viewLayout; the snapshot is never loaded.
                    if (!PermissionChecks.canViewClients(permissions, getUsername(ui))) {
                        // The task runs on an executor thread, so the Vaadin session must be
                        // locked before navigating. The finally block unlocks it even if
                        // navigation throws.
                        final VaadinSession session = ui.getSession();
                        session.lock();
                        try {
                            ui.getNavigator().navigateTo("Error");
                        } finally {
                            session.unlock();
                        }
                        return rootLayout;
                    }

                    createInfoPanel();
                    rootLayout.addComponent(viewLayout);

                    initSnapshotLayout();
                    viewLayout.addComponent(contentLayout);

                    // load(true) is asynchronous and its callback runs on executorService. On
                    // success the UI is pushed so pending changes reach the browser; on failure
                    // showCreationError runs.
                    Futures.addCallback(
                            load(true),
                            new FutureCallback<Void>() {
                                @Override
                                public void onSuccess(final @Nullable Void aVoid) {
                                    // The UI or its session may be gone by the time the load
                                    // finishes; the push is skipped then.
                                    if (ClientsView.this.ui != null && ClientsView.this.getSession() != null) {
                                        // A push from a background thread needs the session lock,
                                        // and finally releases the lock even if push throws.
                                        ClientsView.this.getSession().lock();
                                        try {
                                            ClientsView.this.ui.push();
                                        } finally {
                                            ClientsView.this.getSession().unlock();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(final @NotNull Throwable throwable) {
                                    showCreationError();
                                }
                            },
                            executorService);

                    return rootLayout;
                });

        return contentBuilderResult;
    }

    @Override
    protected void showSnapshot() {
        // Pagination keyed by "Client ID" comes first, then the legend, then the snapshot info.
        setupPagination("Client ID");

        viewLayout.addComponent(legend);

        showSnapshotInfo();
    }

    @Override
    protected @NotNull Label createStatusLabel() {
        return new Label("Not enough disk space available to store temporary data about client information!");
    }

    @Override
    protected @NotNull Label createRefreshInfoLabel() {
        return new Label("To view the available MQTT sessions, please refresh the snapshot");
    }

    @Override
    protected Button.@NotNull ClickListener createRefreshListener() {
        // ClientGrid acts as the refresh click listener and runs on asyncExecutor, not on the
        // frontend executor.
        return new ClientGrid(ClientsView.this, asyncExecutor, null);
    }

    @NotNull
    @Override
    public String formatTimestamp(@NotNull final String elapsed) {
        // For an elapsed value of "5 minutes" this returns "Snapshot of all available MQTT
        // sessions <font>5 minutes</font> ago."; elapsed is inserted unchanged.
        return "Snapshot of all available MQTT sessions <font>" + elapsed + "</font> ago.";
    }

    @Override
    protected @NotNull Label createLoadingInfo() {
        return new Label("Refreshing Client Snapshot ....");
    }

    @Override
    public void reload() {
        // no implementation needed
    }

    @Override
    protected @NotNull Label createLoadingTimeInfo() {
        return new Label("Depending on the number of available sessions this can take a few minutes.");
    }

    @NotNull
    private HorizontalLayout createLegend() {
        // Two markers, each followed by its caption; the markers are empty labels whose look comes
        // only from their style names.
        final HorizontalLayout clientsLegendLayout = new StyledHorizontalLayout();
        clientsLegendLayout.setStyleName("hmq-legend");

        final Label connected = new Label();
        connected.setStyleName("hmq-connected");

        final Label connectedInformation = new Label("Client is Connected");

        final Label notConnected = new Label();
        notConnected.setStyleName("hmq-not-connected");

        final Label notConnectedInformation = new Label("Client is not Connected");

        clientsLegendLayout.addComponents(
                connected, connectedInformation,
                notConnected, notConnectedInformation);

        clientsLegendLayout.setVisible(true);

        return clientsLegendLayout;
    }

    private void createInfoPanel() {

        final String helpIntro =
                "Shows a cluster-wide snapshot of all available MQTT sessions at the moment " +
                        "the snapshot is taken. Use this cluster-wide view to sort, filter, and " +
                        "navigate all available MQTT sessions efficiently.";

        final String helpAdvice =
                "To take a new snapshot, click <b>Refresh Snapshot</b>.";

        final String helpAdvice2 =
                "Based on the number of MQTT sessions that are available in your cluster, snapshot processing time varies.";

        // Stored in the inherited snapshotComponent field; createInfoPanel runs after ui is
        // assigned in buildView.
        snapshotComponent = new HelpButton(CAPTION, ui);
        snapshotComponent.addLines(helpIntro, helpAdvice, helpAdvice2);
    }

    @NotNull
    @Override
    public String getTitle() {
        // Title, view id and view name all resolve to "Clients", because VIEW_NAME equals
        // MENU_TITLE.
        return MENU_TITLE;
    }

    @NotNull
    @Override
    public String getTitleStyle() {
        return TITLE_STYLE;
    }

    @NotNull
    @Override
    public String getViewId() {
        return VIEW_NAME;
    }

    @NotNull
    @Override
    public String getViewName() {
        return VIEW_NAME;
    }
}
