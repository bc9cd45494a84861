/*
 * Builds the trace recordings page on a background executor and hands the finished layout back
 * through a future. The build registers the view on the component bus and the counting event bus,
 * checks the user's permission, and then either redirects to the Error view or fills a table
 * layout with an active section and, when it has rows, a finished section. The loading layout from
 * createLoadingLayout is hidden once the tables are in place, so it must exist before the build
 * reaches that step. Later bus events either unregister the view or reload the page when the trace
 * recordings feature loses authentication.
 */
package app.trace.help;

import app.core.ViewContentLoader;
import app.controlcenter.ControlCenterService;
import app.trace.io.RecordingDownloader;
import app.widget.Divider;
import app.widget.HeaderBar;
import app.widget.HelpButton;
import app.ui.resources.ImageResources;
import auth.PermissionChecks;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import controlcenter.ControlCenterFrontendExecutor;
import controlcenter.model.ComponentEventBus;
import controlcenter.model.CountingEventBus;
import controlcenter.model.CredentialWrapper;
import controlcenter.model.SessionAuthenticationState;
import controlcenter.view.BaseView;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;

import model.LicenseFeature;

import tracing.SeltaZaService;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main view for trace recordings. This view gives an overview of the active and finished
 * recordings.
 */
public class TraceRecordingsView extends BaseView {

    private static final Logger LOG = LoggerFactory.getLogger(TraceRecordingsView.class);

    public static final String TITLE = "Trace Recordings";

    public static final Resource ICON = ImageResources.traceMenuIcon;

    public static final int MAX_ROWS = 5;

    public static final String VIEW_NAME = "TraceRecordings";

    public static final String MENU_ENTRY_STYLE = "trace-menu-entry";

    private static final String TITLE_CAPTION = "Trace Recordings";

    private static final String TITLE_STYLE = "hmq-title";

    /**
     * Receives this view at build time and releases it in onViewUnregistered.
     */
    private final ComponentEventBus navigationService;

    private final ControlCenterService recordingService;

    private final ListeningExecutorService executor;

    private final CountingEventBus eventBus;

    private final SeltaZaService settingsService;

    /**
     * Holds both recording sections. It is null until the build task has run, and getViewLayout
     * returns null before then.
     */
    private VerticalLayout tableLayout;

    private CssLayout contentLayout;

    /**
     * Set only by createLoadingLayout.
     */
    private VerticalLayout loadingLayout;

    /**
     * Captured in the build task and reused by the event handlers, the help buttons and both
     * tables; null before the build.
     */
    private UI ui;

    /**
     * Passed through unchanged to each TraceTable.
     */
    private final RecordingDownloader sortService;

    @Inject
    public TraceRecordingsView(
            HeaderBar headerBar,
            ViewContentLoader contentLoader,
            ComponentEventBus componentEventBus,
            CountingEventBus eventBus,
            ControlCenterService recordingService,
            @ControlCenterFrontendExecutor ListeningExecutorService executor,
            RecordingDownloader sortService,
            SeltaZaService settingsService) {

        super(headerBar, contentLoader, executor);
        this.navigationService = componentEventBus;
        this.recordingService = recordingService;
        this.executor = executor;
        this.sortService = sortService;
        this.settingsService = settingsService;
        this.eventBus = eventBus;
    }

    @Override
    public ListenableFuture<Component> buildView() {
        // The task below completes this future with the layout or with whatever was thrown, so a
        // failed build shows up as a failed future instead of being lost.
        final SettableFuture<Component> layoutFuture = SettableFuture.create();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                contentLayout = createRootLayout();

                tableLayout = new StyledVerticalLayout();
                tableLayout.setMargin(true);
                tableLayout.setId("hmq-content");

                ui = getUI();
                // Registration comes before the permission check, so a denied user's view also
                // stays on both buses until an unregister event arrives.
                navigationService.registerComponent(TraceRecordingsView.this);
                eventBus.register(TraceRecordingsView.this);

                final boolean hasAccess = PermissionChecks.canViewTraceRecordings(recordingService, getUsername(ui));
                if (!hasAccess) {

                    // The navigator is driven from the executor thread here, so the session lock
                    // is held around it.
                    VaadinSession session = ui.getSession();
                    session.lock();
                    try {
                        ui.getNavigator().navigateTo("Error");

                        // Completes with the bare root layout, without the table layout, because
                        // the user is being sent to the Error view.
                        layoutFuture.set(contentLayout);
                    } finally {
                        session.unlock();
                    }
                    return;
                }

                // The active section is added first, so it sits above the finished section.
                addActiveSection();

                addFinishedSection();

                // If createLoadingLayout has not run, loadingLayout is null and this throws a
                // NullPointerException, which the catch below turns into a failed future.
                loadingLayout.setVisible(false);
                tableLayout.setVisible(true);

                contentLayout.addComponent(tableLayout);

                layoutFuture.set(contentLayout);
                } catch (Throwable t) {
                    layoutFuture.setException(t);
                }
            }
        });

        return layoutFuture;
    }

    /**
     * Reacts to any CredentialWrapper whose credential is a TraceRecordingsView instance, not only
     * this one, and removes this view from both buses so it stops getting events.
     */
    @Subscribe
    public void onViewUnregistered(@NotNull final CredentialWrapper unregisteredEvent) {
        Preconditions.checkNotNull(unregisteredEvent, "Event must not be null");

        if (unregisteredEvent.getCredential() instanceof TraceRecordingsView) {
            navigationService.unregisterComponent(this);
            eventBus.unregister(this);
        }
    }

    @Subscribe
    public void onRecordingChanged(@NotNull final SessionAuthenticationState event) {
        // Events can still arrive after the view is detached, and ui would then belong to a page
        // that is gone, so they are ignored.
        if (!isAttached()) {
            return;
        }

        // Only a loss of authentication for the trace recordings feature triggers a reload.
        // Authenticated events and other features are ignored.
        if (!event.isAuthenticated() && event.getSession() == LicenseFeature.TRACE_RECORDINGS) {

            final VaadinSession session = ui.getSession();
            if (session != null) {
                session.lock();
                try {
                    // The handler may run outside a Vaadin request, so the reload and the push
                    // both happen under the session lock.
                    ui.getPage().reload();
                    ui.push();
                } finally {
                    session.unlock();
                }
            }
        }
    }

    private void addActiveSection() {
        final HorizontalLayout topLayout = new StyledHorizontalLayout();
        topLayout.setStyleName("hmq-top-sub-title");
        final Label title = new Label("Active Trace Recordings");
        final HelpButton helpButton = SeltaZaHelp.createActiveRecordingsView(ui);
        topLayout.addComponents(title, helpButton);

        final TraceTable activeTraceTable =
                new TraceTable(true, ui, settingsService, eventBus, sortService, executor);
        activeTraceTable.setRecordings(settingsService.getRunningRecordings());
        activeTraceTable.setHeaderRowHeight(28f);
        activeTraceTable.setBodyRowHeight(30f);
        // The height is the 28 px header plus 36 px for each row (the 30 px row height plus 6).
        // Three running recordings give 28 + 3 × 36 = 136 px, and none gives 28 px.
        activeTraceTable.setHeight(
                28 + activeTraceTable.getRecordingCount() * ((int) activeTraceTable.getBodyRowHeight() + 6),
                Sizeable.Unit.PIXELS);

        Link addRecordingLink = new Link();
        addRecordingLink.setStyleName("hmq-content-button");
        addRecordingLink.addStyleName("hmq-content-link-button");
        addRecordingLink.setIcon(FontAwesome.PLUS_CIRCLE);
        addRecordingLink.setCaption("Add New Trace Recording");

        // The #! fragment opens the TraceDetails view with the create parameter.
        addRecordingLink.setResource(new ExternalResource("#!TraceDetails/create"));
        topLayout.addComponent(addRecordingLink);

        // An empty active table gets the empty-table style but is still shown, so the add link and
        // the header stay on the page.
        if (activeTraceTable.getRecordingCount() == 0) {
            activeTraceTable.addStyleName("hmq-empty-table");
            tableLayout.addComponents(topLayout, new Divider(), activeTraceTable);
        } else {
            tableLayout.addComponents(topLayout, new Divider(), activeTraceTable);
        }
    }

    private void addFinishedSection() {
        final HorizontalLayout topLayout = new StyledHorizontalLayout();
        topLayout.setStyleName("hmq-top-sub-title");
        topLayout.addStyleName("hmq-trace-finished-traces-title");
        final Label title = new Label("Finished Trace Recordings");
        final HelpButton helpButton = SeltaZaHelp.createFinishedRecordingsView(ui);
        topLayout.addComponents(title, helpButton);

        TraceTable finishedTraceTable =
                new TraceTable(false, ui, settingsService, eventBus, sortService, executor);

        finishedTraceTable.setRecordings(settingsService.getFinishedRecordings());
        finishedTraceTable.setHeaderRowHeight(28f);
        finishedTraceTable.setBodyRowHeight(30f);
        finishedTraceTable.setHeight(
                28 + finishedTraceTable.getRecordingCount() * ((int) finishedTraceTable.getBodyRowHeight() + 6),
                Sizeable.Unit.PIXELS);

        // Unlike the active section, a finished section with no recordings is left out entirely,
        // header included.
        if (finishedTraceTable.getRecordingCount() != 0) {
            tableLayout.addComponents(topLayout, new Divider(), finishedTraceTable);
        }
    }

    @Override
    public String getTitle() {
        return TITLE_CAPTION;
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
        return tableLayout;
    }

    /**
     * Builds and stores the spinner layout that buildView later hides. Calling it again replaces
     * the stored layout.
     */
    @Override
    public VerticalLayout createLoadingLayout() {
        loadingLayout = new StyledVerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        loadingLayout.setVisible(true);

        final ProgressBar bar = new ProgressBar();
        bar.setStyleName("hmq-loading-progress");
        bar.setEnabled(false);
        // A disabled, indeterminate bar shows only an animation, with no progress value.
        bar.setIndeterminate(true);

        final HorizontalLayout refreshInfoLayout = new StyledHorizontalLayout();
        refreshInfoLayout.setStyleName("hmq-loading-refresh-info");

        final Label refreshInfo = new Label("Refreshing Trace Recordings....");
        refreshInfoLayout.addComponent(refreshInfo);

        final Label infoLabel =
                new Label("Depending on the number of cluster nodes this can take a few minutes.");
        infoLabel.setStyleName("hmq-loading-take-time-info");

        loadingLayout.addComponents(bar, refreshInfoLayout, infoLabel);

        return loadingLayout;
    }

    /**
     * Only returns the stored layout, which stays null until createLoadingLayout has run.
     */
    @Override
    public VerticalLayout getOrCreateLoadingLayout() {
        return loadingLayout;
    }
}
