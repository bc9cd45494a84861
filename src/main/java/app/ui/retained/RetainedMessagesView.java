/*
 * Builds the retained-messages page of a Vaadin console on top of a generic snapshot view.
 * buildView assembles the layouts as a task on the frontend executor. If the user lacks
 * permission, it navigates to the error view. Otherwise it asks the cluster store whether the
 * nodes meet MIN_VERSION. VersionCheckCallback then either starts a snapshot load, which
 * SnapshotCallback finishes, or calls reload to replace the content with a minimum-version notice.
 * Both callbacks reach back into this view through its package-private logger, executor and
 * inherited layout fields, and they change the UI only while holding the Vaadin session lock.
 */
package app.ui.retained;

import cluster4.ClusterStore;

import config2.ConfigReader;

import controlcenter.ControlCenterExecutor;
import controlcenter.ControlCenterFrontendExecutor;

import controlcenter.model.CountingEventBus;

import controlcenter.view.SnapshotView;

import app.controlcenter.ControlCenterService;

import app.core.ViewContentLoader;

import storage.DataDirectory;

import app.widget.HeaderBar;
import app.widget.HelpButton;
import app.widget.NoSnapshotLabel;

import layouts.StyledVerticalLayout;

import app.ui.pagination.RetainedMessagesPagination;

import app.ui.resources.ImageResources;

import auth.PermissionChecks;

import retained2.EntryRecord;

import trace.retained.TelmeLinTraceFilter;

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

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A vaadin view that provides a tabular visualization of all currently retained messages.
 */
public class RetainedMessagesView extends SnapshotView<String, EntryRecord> {

    /**
     * Package-private so VersionCheckCallback can log failed version checks under this view's
     * logger.
     */
    static final Logger LOG6 = LoggerFactory.getLogger(RetainedMessagesView.class);

    private static final String TITLE_TEXT = "Retained Messages";
    private static final String TITLE_STYLE = "hmq-title";

    /**
     * Minimum node version passed to the cluster version check and also printed in the notice
     * built by reload.
     */
    public static final String MIN_VERSION = "4.3.0";
    public static final String TITLE = TITLE_TEXT;
    public static final Resource ICON = FontAwesome.FLAG;
    public static final String MENU_ENTRY_ID = "retained-messages-menu-entry";
    public static final int MENU_ORDER = 3;
    public static final String VIEW_NAME = "RetainedMessages";

    /**
     * Bound to the ControlCenterExecutor qualifier; it runs the version-check callback and is
     * handed to the refresh listener.
     */
    @NotNull
    private final ListeningExecutorService defaultExecutor;
    /**
     * Package-private because VersionCheckCallback registers SnapshotCallback on it; buildView
     * also runs its whole task on this executor.
     */
    @NotNull
    final ListeningExecutorService backgroundExecutor;
    @NotNull
    private final ControlCenterService featureService;
    @NotNull
    private final CountingEventBus viewRegistry;
    /**
     * Cluster store queried for node versions, both when the view is built and by the refresh
     * listener.
     */
    @NotNull
    private final ClusterStore versionService;

    @Inject
    protected RetainedMessagesView(@NotNull final HeaderBar headerBar,
                                   @NotNull final ViewContentLoader viewContentLoader,
                                   @ControlCenterExecutor @NotNull final ListeningExecutorService defaultExecutor,
                                   @ControlCenterFrontendExecutor @NotNull final ListeningExecutorService backgroundExecutor,
                                   @NotNull final ControlCenterService featureService,
                                   @NotNull final CountingEventBus bus,
                                   @NotNull final ClusterStore versionService,
                                   @NotNull final RetainedMessagesPagination pagination,
                                   @NotNull final NoSnapshotLabel errorLabel,
                                   @NotNull final DataDirectory dataDirectory,
                                   @NotNull final ConfigReader configReader) {

        // The superclass receives the frontend executor rather than defaultExecutor, together with
        // the fixed key "retained" and the same bus that is kept below as viewRegistry.
        super(headerBar,
                viewContentLoader,
                backgroundExecutor,
                dataDirectory,
                pagination,
                errorLabel,
                "retained",
                configReader,
                bus);

        this.defaultExecutor = defaultExecutor;
        this.backgroundExecutor = backgroundExecutor;
        this.featureService = featureService;
        this.viewRegistry = bus;
        this.versionService = versionService;
    }

    @Override
    @NotNull
    public ListenableFuture<Component> buildView() {
        // The returned future completes with rootLayout once the permission check is done and the
        // version check has been started; the snapshot content arrives later through the
        // callbacks.
        return backgroundExecutor.submit(() -> {
            rootLayout = createRootLayout();
            // Registration with the event bus happens before the permission check, so it takes
            // place on both the denied and the allowed path.
            viewRegistry.register(this);

            viewLayout = new StyledVerticalLayout();
            viewLayout.setSpacing(true);
            viewLayout.setMargin(true);
            viewLayout.setId("hmq-content");

            // Stored in the inherited ui field, which reload and both callbacks later use to reach
            // the session.
            ui = getUI();
            // Permission depends on the feature service and the session's user name. Because this
            // task runs off the request thread, navigation happens under the session lock, and the
            // root layout is returned without any content.
            if (!PermissionChecks.canViewRetainedMessages(featureService, getUsername(ui))) {
                final VaadinSession session = ui.getSession();
                session.lock();
                try {
                    ui.getNavigator().navigateTo("Error");
                    // The return value is fixed before the finally block runs, so the session is
                    // unlocked on this path as well as on exceptions.
                    return rootLayout;
                } finally {
                    session.unlock();
                }
            }

            // Fills the inherited help component before the version check, so the help text exists
            // whichever branch the callback takes.
            createDescription();

            rootLayout.addComponent(viewLayout);

            // Passes the inherited loadingLayout, which the callbacks hide once either the
            // snapshot or the notice is shown.
            checkVersionAndLoad(rootLayout, viewLayout, loadingLayout, ui);

            return rootLayout;
        });
    }

    @NotNull
    @Override
    public Button.ClickListener createRefreshListener() {
        // Refresh clicks are handled by a listener that is given this view, the default executor
        // and the cluster store.
        return new TelmeLinTraceFilter(this, defaultExecutor, versionService);
    }

    @NotNull
    @Override
    public Label createStatusLabel() {
        return new Label("Not enough disk space available to store temporary data about retained message information!");
    }

    @NotNull
    @Override
    public Label createRefreshInfoLabel() {
        return new Label("To view the available retained messages, please refresh the snapshot");
    }

    @NotNull
    @Override
    protected Label createLoadingTimeInfo() {
        return new Label("Depending on the number of available retained messages this can take a few minutes.");
    }

    @NotNull
    @Override
    protected Label createLoadingInfo() {
        return new Label("Refreshing Retained Messages Snapshot ....");
    }

    /**
     * Help text is shown through a HelpButton titled with TITLE; command2 carries inline bold
     * markup for the button name.
     */
    private void createDescription() {
        String command1 = "Shows a cluster-wide snapshot of all available retained messages at the moment the snapshot is taken. Use this cluster-wide view to sort, filter, and navigate all available retained messages efficiently.";
        String command2 = "To take a new snapshot, click <b>Refresh Snapshot</b>.";
        String command3 = "Based on the number of retained messages that are available in your cluster, snapshot processing time varies.";

        snapshotComponent = new HelpButton(TITLE,ui);
        snapshotComponent.addLines(
                command1,
                command2,
                command3);
    }

    private void checkVersionAndLoad(@NotNull final CssLayout rootLayout,
                                     @NotNull final VerticalLayout viewLayout,
                                     @NotNull final VerticalLayout loadingLayout,
                                     @NotNull final UI ui) {
        // The check result is a future whose callback runs on defaultExecutor, so any UI work
        // inside it must take the session lock itself.
        final ListenableFuture<Boolean> future = versionService.checkNodeRunning(MIN_VERSION);
        Futures.addCallback(future, new VersionCheckCallback(this, ui, viewLayout, rootLayout, loadingLayout), defaultExecutor);
    }

    @Override
    public void reload() {
        final VaadinSession session = ui.getSession();
        // A null session means the UI is no longer attached, so nothing is drawn.
        if (session == null) {
            return;
        }
        session.lock();
        try {
            // Fails with NullPointerException if called before buildView has created viewLayout.
            Preconditions.checkNotNull(viewLayout);
            viewLayout.removeAllComponents();
            // setStyleName drops any earlier styles before the error style is added, so repeated
            // calls leave exactly these two styles.
            viewLayout.setStyleName("hmq-content");
            viewLayout.addStyleName("hmq-content-error");

            // HTML content mode renders the bold and link markup. With MIN_VERSION "4.3.0" the
            // sentence ends "the minimum version of 4.3.0.".
            final Label message1 = new Label("<b>This feature is not available until every node in the cluster has the minimum version of " + MIN_VERSION + ".</b>", ContentMode.HTML);
            message1.setSizeUndefined();
            final Label message2 = new Label("Click <b><a href='#!Dashboard'>here</a></b> to return to Dashboard.", ContentMode.HTML);
            message2.setSizeUndefined();
            final Image hmqLogo = new Image();
            hmqLogo.setSource(ImageResources.logoBlack);

            viewLayout.addComponents(message1, message2, hmqLogo);
            viewLayout.setComponentAlignment(message1, Alignment.MIDDLE_CENTER);
            viewLayout.setComponentAlignment(message2, Alignment.MIDDLE_CENTER);
            viewLayout.setComponentAlignment(hmqLogo, Alignment.MIDDLE_CENTER);
            // Hides the loading indicator so that only the notice remains visible.
            loadingLayout.setVisible(false);
        } finally {
            session.unlock();
        }
    }

    @Override
    protected void showSnapshot() {
        // Passes "Topic" to the inherited pagination setup, then shows the snapshot info.
        setupPagination("Topic");
        showSnapshotInfo();
    }

    @NotNull
    @Override
    public String formatTimestamp(@NotNull final String seconds) {
        // The argument is inserted unescaped inside a font tag; for "42" the result is "Snapshot
        // of all available retained messages <font>42</font> ago.".
        return "Snapshot of all available retained messages <font>" + seconds + "</font> ago.";
    }

    @NotNull
    @Override
    public String getTitle() {
        return TITLE;
    }

    @NotNull
    @Override
    public String getTitleStyle() {
        return TITLE_STYLE;
    }

    @NotNull
    @Override
    public String getViewId() {
        // Both the view id and the view name return VIEW_NAME, the same value SnapshotCallback
        // later sets as the root layout id.
        return VIEW_NAME;
    }

    @NotNull
    @Override
    public String getViewName() {
        return VIEW_NAME;
    }
}
