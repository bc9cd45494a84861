/*
 * Builds a Vaadin page that shows one client's details. The client is picked by a
 * base64url-encoded id in the URI fragment, and parts of the page stay live through event bus
 * subscriptions. buildView does its work on the load executor: it checks the view permission,
 * decodes the id and asks the client data service for the details, which SessionLoadCallback
 * receives on the callback executor. That callback fills the shared state fields, and loadSections
 * then appends header, session info, subscriptions, session attributes and event history to
 * contentLayout in that order, the last three gated by permission checks. The root layout gets the
 * content, the loading layout is hidden and the view future completes only once the event history
 * future finishes. Later, onFiltersChanged rebuilds the Next and Prev links and
 * onEventCapacityChanged toggles the history warning, both under the Vaadin session lock.
 */
package app.clientdetail;

import controlcenter.model.TableName;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.Subscribe;
import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import app.widget.Divider;
import app.widget.HeaderBar;
import app.widget.HelpButton;

import clients.ClientDataService;
import clients.ClientDetails;
import clients.ConnectionDetails;
import clients.PersistedClient;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;

import app.core.UiUtils;
import app.core.ViewContentLoader;

import app.clientevent.ClientEventRepository;
import app.clientevent.ClientEventService2;

import app.clientsession.PersistenceService;
import app.clientsession.SharedSubscriptionManager;
import app.clientsession.SubscriptionStore2;

import app.runtime.ThrowableHelper;

import app.ui.pagination.EventPagination;

import app.controlcenter.ControlCenterService;

import auth.PermissionChecks;

import controlcenter.ControlCenterExecutor;
import controlcenter.ControlCenterFrontendExecutor;
import controlcenter.model.CountingEventBus;
import controlcenter.ui.client.ClientDisconnectListener;
import controlcenter.ui.client.InvalidateSessionListener;
import controlcenter.view.BaseView;

import config2.ConfigContext;

import dashboard.metrics.EventLevel;

import repository.ClientRepository;
import persistence.KeyValuePair;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds state for a single client id: fields written during buildView and by the session callback
 * are read by every section builder and by both event bus handlers.
 */
public class ClientDetailView extends BaseView {
    private static final Logger LOG = LoggerFactory.getLogger(ClientDetailView.class);

    /**
     * Runs the callback for the client-details lookup; the same executor is also passed to
     * BaseView.
     */
    private final ListeningExecutorService callbackExecutor;
    /**
     * Runs the body of buildView, so permission checks, layout building and the service call
     * happen inside an executor task rather than on the caller's thread.
     */
    private final ListeningExecutorService loadExecutor;

    public static final String VIEW_ID = "ClientDetail";

    public static final String PARENT_VIEW_ID = "Clients";

    private static final String TITLE = "Client Detail";
    private static final String TITLE_STYLE = "hmq-title";

    /**
     * Keys of the map returned by splitSharedAndSingle: the single list feeds SubscriptionsPanel
     * and the shared list feeds SubscriptionsLayout.
     */
    static final String SHARED_TYPE = "Shared";
    static final String SINGLE_TYPE = "Single";

    /**
     * Read once from the event history config; when false, no pagination or warning label is ever
     * created.
     */
    private final boolean eventHistoryEnabled;

    /**
     * Passed only to the event history help button.
     */
    private final int maxClientEvents;

    /**
     * Passed to ConnectionInfoLayout, which decides how passwords are shown.
     */
    private final boolean hideClientPasswords;

    /**
     * The component handed back through the view future; contentLayout is added to it only in
     * showContent.
     */
    private CssLayout rootLayout;
    /**
     * Receives every section in the order loadSections builds them, and stays detached from
     * rootLayout until loading has finished.
     */
    private VerticalLayout contentLayout;
    /**
     * Stays null until createLoadingLayout runs; showContent hides it once the content is
     * attached.
     */
    private VerticalLayout loadingLayout;

    /**
     * The five fields below describe the loaded client; clientId is set in buildView, the rest in
     * onSessionLoaded, and all must be set before loadSections runs.
     */
    private ClientDetails clientData;
    private ConnectionDetails sessionData2;
    private boolean sessionPresent;
    private boolean clientConnected;
    private String clientId;

    // services and utilities
    private final DetailViewUtils clientDetailBuilder;
    private final ControlCenterService securityService;
    private final ClientDataService clientDataService;
    private final ClientRepository<PersistedClient> sessionPager;
    private final PersistenceService sessionManager;
    private final SubscriptionStore2 subscriptionService;
    private final ClientEventService2 clientEventCache;
    private final SharedSubscriptionManager subscriptionLookup;
    private final CountingEventBus eventBus;

    /**
     * Captured in buildView and null before that, which onEventCapacityChanged checks before doing
     * anything.
     */
    private UI ui;
    /**
     * Replaced by createNextLink and createPrevLink; onFiltersChanged swaps the current instances
     * inside headerLayout.
     */
    private Component nextLink;
    private Component prevLink;
    /**
     * Set by createHeader and edited later by onFiltersChanged when the client table's filters
     * change.
     */
    private HorizontalLayout headerLayout;

    private final int maxSessionAttributes;

    /**
     * Created only in createEventHistorySection when event history is enabled.
     */
    private Label eventHistoryWarning;

    /**
     * Configuration values are read once here, so a changed setting takes effect only in a newly
     * built view.
     */
    @Inject
    ClientDetailView(@NotNull final HeaderBar headerBar,
                     @NotNull final ViewContentLoader viewContentLoader,
                     @ControlCenterFrontendExecutor @NotNull final ListeningExecutorService loadExecutor,
                     @ControlCenterExecutor @NotNull final ListeningExecutorService callbackExecutor,
                     @NotNull final DetailViewUtils clientDetailBuilder,
                     @NotNull final ControlCenterService securityService,
                     @NotNull final ClientDataService clientDataService,
                     @NotNull final ClientRepository<PersistedClient> sessionPager,
                     @NotNull final PersistenceService sessionManager,
                     @NotNull final SubscriptionStore2 subscriptionService,
                     @NotNull final ClientEventService2 clientEventCache,
                     @NotNull final SharedSubscriptionManager subscriptionLookup,
                     @NotNull final CountingEventBus eventBus,
                     @NotNull final ConfigContext configContext) {
        super(headerBar, viewContentLoader, callbackExecutor);
        this.callbackExecutor = callbackExecutor;
        this.loadExecutor = loadExecutor;
        this.clientDetailBuilder = clientDetailBuilder;
        this.securityService = securityService;
        this.clientDataService = clientDataService;
        this.sessionPager = sessionPager;
        this.sessionManager = sessionManager;
        this.subscriptionService = subscriptionService;
        this.clientEventCache = clientEventCache;
        this.subscriptionLookup = subscriptionLookup;
        this.eventBus = eventBus;
        maxSessionAttributes = configContext.getProperties().getInt("control-center.max-session-attributes-visible.count");
        maxClientEvents = configContext.getProperties().getInt("client-events.control-center.maximum-amount");
        eventHistoryEnabled = configContext.getEventHistory().isEnabled();
        hideClientPasswords = configContext.getProperties().getBoolean("hide-client-passwords");
    }

    // --- content loading ---

    @Override
    public ListenableFuture<Component> buildView() {
        // Returned at once while the build continues on loadExecutor. It completes with rootLayout
        // after the content is shown or after the error redirect, or exceptionally on failure.
        final SettableFuture<Component> future = SettableFuture.create();

        loadExecutor.execute(() -> {
            try {
                rootLayout = createRootLayout();
                rootLayout.setId(VIEW_ID);

                ui = getUI();

                // Registration happens before any early return, so every built view is subscribed;
                // detach unregisters it.
                eventBus.register(this);

                // Without the detail permission the user is sent to the Error view. Navigation
                // changes UI state from this executor task, so it runs under the session lock, and
                // the future still completes with the empty root layout.
                if (!PermissionChecks.canViewClientDetails(securityService,getUsername(ui))) {
                    final VaadinSession session = ui.getSession();
                    session.lock();
                    try {
                        ui.getNavigator().navigateTo("Error");
                        future.set(rootLayout);
                    } finally {
                        session.unlock();
                    }
                    return;
                }

                // The builder must know the UI before any section helper is created from it.
                clientDetailBuilder.setUi(ui);

                // create empty content, used later as container for all sections
                contentLayout = new StyledVerticalLayout();
                contentLayout.setSizeFull();
                contentLayout.setMargin(true);
                contentLayout.setSpacing(false);
                contentLayout.setStyleName("hmq-content");
                contentLayout.setId("hmq-content");

                // An undecodable fragment yields an empty id rather than an exception, so the
                // lookup below still runs.
                clientId = decodeClientId();

                // From here on only SessionLoadCallback completes the view future, from
                // callbackExecutor.
                final ListenableFuture<ClientDetails> sessionFuture = clientDataService.getClientDetails(clientId);
                Futures.addCallback(sessionFuture, new SessionLoadCallback(future),
                        callbackExecutor);

            } catch (Exception ex) {
                // Any exception during setup fails the view future instead of being lost inside
                // the executor task.
                future.setException(ex);
            }
        });

        return future;
    }

    @Override
    public void detach() {
        // Undoes the registration from buildView so the bus stops delivering filter and capacity
        // events to a detached view.
        eventBus.unregister(this);

        // Drops the events cached for this client when the view goes away.
        clientEventCache.removeEvents(clientId);
        super.detach();
    }

    /**
     * Skips the first VIEW_ID.length() + 2 characters of the URI fragment, that is 12 + 2 = 14,
     * covering the view id and two further characters. It decodes the rest as base64url bytes and
     * reads them as UTF-8. A null or too short fragment or invalid base64 throws; that is logged
     * at debug level and gives an empty id.
     */
    private @NotNull String decodeClientId() {
        try {
            return new String(BaseEncoding.base64Url()
                    .decode(ui.getPage()
                            .getUriFragment()
                            .substring(VIEW_ID.length() + 2)),
                    Charsets.UTF_8);
        } catch (Exception ex) {
            LOG.debug("Exception thrown at URL decoding: ", ex);
            return "";
        }
    }

    /**
     * Builds nothing itself; it returns whatever createLoadingLayout last stored, which is null
     * before that method runs.
     */
    @Override
    public VerticalLayout getOrCreateLoadingLayout() {
        return loadingLayout;
    }

    /**
     * Keeps the new layout in loadingLayout so that showContent can hide it after attaching the
     * content.
     */
    @Override
    public VerticalLayout createLoadingLayout() {
        this.loadingLayout = new StyledVerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        loadingLayout.setVisible(true);

        final ProgressBar progressBar = new ProgressBar();
        progressBar.setStyleName("hmq-loading-progress");
        progressBar.setEnabled(false);
        // Indeterminate because the load reports no progress steps.
        progressBar.setIndeterminate(true);

        final HorizontalLayout refreshInfo = new StyledHorizontalLayout();
        refreshInfo.setStyleName("hmq-loading-refresh-info");
        refreshInfo.addComponent(new Label("Loading Client Detail...."));

        final Label takeTimeInfo = new Label("Depending on the number of available sessions this can take a few minutes.");
        takeTimeInfo.setStyleName("hmq-loading-take-time-info");

        loadingLayout.addComponents(progressBar, refreshInfo, takeTimeInfo);

        return loadingLayout;
    }

    /**
     * Builds a loading panel like createLoadingLayout but worded for the event history, carrying
     * both the hmq-loading and the hmq-events-loading style.
     */
    private VerticalLayout createEventsLoadingLayout() {
        final VerticalLayout layout = new StyledVerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        layout.setId("hmq-events-loading");
        layout.addStyleNames("hmq-loading", "hmq-events-loading");
        layout.setVisible(true);

        final ProgressBar progressBar = new ProgressBar();
        progressBar.setStyleName("hmq-loading-progress");
        progressBar.setEnabled(false);
        progressBar.setIndeterminate(true);

        final HorizontalLayout refreshInfo = new StyledHorizontalLayout();
        refreshInfo.setStyleName("hmq-loading-refresh-info");
        refreshInfo.addComponent(new Label("Loading Client Event History...."));

        final Label takeTimeInfo = new Label("Depending on the time interval this can take a few minutes.");
        takeTimeInfo.setStyleName("hmq-loading-take-time-info");

        layout.addComponents(progressBar, refreshInfo, takeTimeInfo);
        return layout;
    }

    /**
     * Appends the sections in display order and returns the future that gates showing the content:
     * the event history load, or an already completed future when that section is not allowed.
     */
    private @NotNull ListenableFuture<Void> loadSections() {
        // Subscriptions and session attributes read session data, so they are built only when a
        // session is present; header and session info appear in both branches.
        if (sessionPresent) {

            createHeader();
            createSessionInfoSection();

            final String username = getUsername(ui);

            // The section needs both subscription permissions; canSeeSubscriptionData only decides
            // whether the shared subscriptions panel is editable.
            if (PermissionChecks.canViewSubscriptions(securityService,username) &&
                    PermissionChecks.canViewSharedSubscriptions(securityService,username)) {
                final boolean editable = PermissionChecks.canSeeSubscriptionData(securityService,username);
                createSubscriptionsSection(editable);
            }

            if (PermissionChecks.canSeeUserProperties(securityService,username)) {
                createSessionAttributesSection();
            }

        } else {

            createHeader();
            createSessionInfoSection();

        }

        // Checked for both branches; this future is what delays showContent until the first page
        // of events has loaded.
        if (PermissionChecks.canViewSessions(securityService,getUsername(ui))) {
            return createEventHistorySection();
        }

        // Without the permission there is nothing to wait for, so a completed future lets the
        // content show at once.
        return Futures.immediateFuture(null);
    }

    /**
     * Called by the event bus for each EventLimitReached. It does nothing until buildView has
     * captured a UI with a session, and nothing for other clients. A truncated result fills and
     * shows the warning, otherwise the warning is hidden, and the change is made under the session
     * lock and pushed to the browser.
     */
    @Subscribe
    public void onEventCapacityChanged(@NotNull final ClientEventRepository.EventLimitReached limitReached) {

        if (ui == null || ui.getSession() == null) {
            return;
        }

        // Several open detail views each react only to events for their own client id.
        if (!limitReached.getClientId().equals(clientId)) {
            return;
        }

        final VaadinSession session = ui.getSession();
        try {
            session.lock();

            if (limitReached.isTruncated()) {
                eventHistoryWarning.setValue("The maximum amount of loaded client events is exceeded." +
                        " Please use a different time interval to reduce the amount of events.");
                eventHistoryWarning.setVisible(true);
            } else {
                eventHistoryWarning.setVisible(false);
            }
            ui.push();
        } finally {
            session.unlock();
        }

    }

    /**
     * Adds the history title and, when the feature is enabled, a hidden warning label and an
     * EventPagination bound to clientId. The returned future finishes after the pagination is
     * initialized and its first page is loaded and added; when history is disabled or the UI has
     * no session it finishes at once.
     */
    private @NotNull ListenableFuture<Void> createEventHistorySection() {
        final HorizontalLayout subTitleLayout = new StyledHorizontalLayout();
        subTitleLayout.setStyleName("hmq-sub-title");
        subTitleLayout.setSpacing(false);
        subTitleLayout.setMargin(false);

        final Label label = new Label("Event History");
        final HelpButton helpButton = clientDetailBuilder.buildEventHistoryHelp(maxClientEvents);
        subTitleLayout.addComponents(label, helpButton);

        contentLayout.addComponents(subTitleLayout, new Divider());

        // With history disabled, only an HTML info label is added; eventHistoryWarning stays null.
        if (!eventHistoryEnabled) {
            final Label infoLabel = new Label(
                    "Client Event History is currently not enabled on your system." +
                            " To capture client events, enable the Event History feature" +
                            " in your configuration file. For more information, see" +
                            " <a target='_blank' href='https://docs.example/user-guide/event-history.html'>" +
                            "Event History" +
                            "</a>.", ContentMode.HTML);
            infoLabel.setStyleName("hmq-message-label");
            infoLabel.addStyleName(EventLevel.INFO.name().toLowerCase());
            contentLayout.addComponent(infoLabel);
            return Futures.immediateFuture(null);
        }

        // Created hidden; onEventCapacityChanged fills and shows it when the loaded events were
        // truncated.
        eventHistoryWarning = new Label();
        eventHistoryWarning.setVisible(false);
        eventHistoryWarning.setStyleName("hmq-message-label");
        eventHistoryWarning.addStyleName(EventLevel.WARN.name().toLowerCase());
        contentLayout.addComponent(eventHistoryWarning);


        final VaadinSession session = ui.getSession();
        if (session == null) {
            return Futures.immediateFuture(null);
        }
        // Reuses the event filters the user last chose in this Vaadin session, if any.
        @Nullable final Map<String, Object> filters = (Map<String, Object>) session.getAttribute("client-events-filters");

        final LocalDateTime now = UiUtils.toLocalDateTime(System.currentTimeMillis());
        final Map<String, Object> criteria;
        // A null or empty stored filter falls back to the last hour: at 10:00 the criteria are
        // From 09:00 and To 10:00.
        if (filters != null && !filters.isEmpty()) {
            criteria = filters;
        } else {
            criteria = Map.of(
                    "From", now.minusHours(1),
                    "To", now
            );
        }

        final EventPagination pagination = new EventPagination(clientEventCache, eventBus, clientId, ui, criteria);

        // Both stages use directExecutor, so each runs on whichever thread completed the previous
        // future; that is why the layout changes below take the session lock explicitly.
        return Futures.transformAsync(pagination.initialize(), __ -> {
            // Sort settings are applied after initialize and before the first load, so the first
            // page arrives in ascending Timestamp order.
            pagination.setSortDirection(SortDirection.ASCENDING);
            pagination.setSortField("Timestamp");
            return Futures.transform(pagination.loadPage(true, true), ___ -> {
                pagination.reset();

                pagination.setStyleName("hmq-pagination");
                pagination.setSpacing(false);

                try {
                    session.lock();
                    contentLayout.addComponent(pagination.getTopControls());
                    contentLayout.addComponent(pagination);
                    contentLayout.addComponent(pagination.getBottomControls());
                    // The page selector is shown only for at least 10 events: 9 keeps it hidden,
                    // 10 shows it.
                    pagination.getPageSelector().setVisible(pagination.getEventCount() >= 10);
                } finally {
                    session.unlock();
                }
                return null;
            }, MoreExecutors.directExecutor());
        }, MoreExecutors.directExecutor());

    }

    /**
     * Builds the header row (status icon, id and status text, paging links and buttons chosen by
     * the found or not-found builder) and appends it to contentLayout. It also sets headerLayout,
     * which onFiltersChanged edits later.
     */
    private void createHeader() {
        headerLayout = new StyledHorizontalLayout();
        headerLayout.setSizeFull();
        headerLayout.setSpacing(false);
        headerLayout.setMargin(false);
        headerLayout.setStyleName("hmq-client-detail-heading");

        final Label clientIcon = createClientIcon();
        headerLayout.addComponent(clientIcon);

        final VerticalLayout headingInfo = new StyledVerticalLayout();
        headingInfo.setSizeUndefined();
        headingInfo.setSpacing(false);
        headingInfo.setMargin(false);
        headingInfo.setStyleName("hmq-client-detail-heading-info");

        if (sessionPresent) {
            buildFoundHeader(headerLayout, headingInfo);
        } else {
            buildNotFoundHeader(headerLayout, headingInfo);
        }

        contentLayout.addComponent(headerLayout);
    }

    /**
     * Always adds the title and divider; the detail panels appear only when a session is present,
     * otherwise a single notice.
     */
    private void createSessionInfoSection() {
        final Label label = new Label("Session Information");
        label.addStyleName("hmq-sub-title");
        final Divider divider = new Divider();
        contentLayout.addComponents(label, divider);

        if (sessionPresent) {
            final String username = getUsername(ui);
            final SessionInfoLayout sessionInfoLayout =
                    new SessionInfoLayout(sessionData2, clientDetailBuilder);
            final ConnectionInfoLayout connectionInfoLayout =
                    new ConnectionInfoLayout(clientData, clientDetailBuilder, securityService, username, hideClientPasswords);
            final ClientConnectionInfo clientConnectionInfo =
                    new ClientConnectionInfo(clientData, clientDetailBuilder, securityService, username);

            final HorizontalLayout layout = new StyledHorizontalLayout();
            layout.setSizeFull();
            layout.setSpacing(true);
            layout.setMargin(false);

            // The connection panel appears if either permission holds. The other three panels
            // appear for every user who reaches this section, and the panels keep this
            // left-to-right order.
            if (PermissionChecks.canSeeIp(securityService,username) ||
                    PermissionChecks.canViewSessions(securityService,username)) {
                final ConnectionInfoPanel connectionInfoPanel = new ConnectionInfoPanel(clientData.getConnectionDetails(), clientDetailBuilder, clientData.getSessionDetails(), securityService, username);
                layout.addComponents(sessionInfoLayout, connectionInfoLayout, connectionInfoPanel, clientConnectionInfo);
            } else {
                layout.addComponents(sessionInfoLayout, connectionInfoLayout, clientConnectionInfo);
            }

            contentLayout.addComponent(layout);

        } else {
            final Label infoLabel = new Label("There is no session information available for this client-ID");
            infoLabel.setStyleName("hmq-value");
            contentLayout.addComponent(infoLabel);
        }
    }

    /**
     * Builds the single and shared subscription sections from sessionData2, so it must run only
     * after onSessionLoaded has set that field to a non-null value.
     */
    private void createSubscriptionsSection(final boolean editable) {
        // Subscriptions
        final HorizontalLayout layout = new StyledHorizontalLayout();
        layout.setStyleName("hmq-sub-title");
        layout.setSpacing(false);
        layout.setMargin(false);

        final Label label = new Label("Subscriptions");
        final HelpButton helpButton = clientDetailBuilder.buildSubscriptionsHelp();
        layout.addComponents(label, helpButton);

        // Shared Subscriptions
        final HorizontalLayout sharedLayout = new StyledHorizontalLayout();
        sharedLayout.setStyleName("hmq-sub-title");
        sharedLayout.setSpacing(false);
        sharedLayout.setMargin(false);

        final Label sharedLabel = new Label("Shared Subscriptions");
        final HelpButton sharedHelpButton = clientDetailBuilder.buildSharedSubscriptionsHelp();
        sharedLayout.addComponents(sharedLabel, sharedHelpButton);

        // add subscriptions
        final ImmutableSet subscriptions = sessionData2.getSubscriptions();
        // Raw types pass through here; each list is cast when read from the map by its SINGLE_TYPE
        // or SHARED_TYPE key.
        final Map subscriptionsByType =
                clientDetailBuilder.splitSharedAndSingle(subscriptions, subscriptionLookup);
        final SubscriptionsPanel singlePanel =
                new SubscriptionsPanel((List) subscriptionsByType.get(SINGLE_TYPE),
                        sessionData2.getClientId(), subscriptionService, clientDetailBuilder);
        final SubscriptionsLayout sharedPanel =
                new SubscriptionsLayout((List) subscriptionsByType.get(SHARED_TYPE),
                        sessionData2.getClientId(), subscriptionService, subscriptionLookup, clientDetailBuilder, editable);
        // Single subscriptions come first, then shared ones, each under its own title and divider.
        contentLayout.addComponents(layout, new Divider(), singlePanel);
        contentLayout.addComponents(sharedLayout, new Divider(), sharedPanel);
    }

    /**
     * Adds the session attributes table, capped at maxSessionAttributes, which is also shown in
     * the help button.
     */
    private void createSessionAttributesSection() {
        final HorizontalLayout layout = new StyledHorizontalLayout();
        layout.setStyleName("hmq-sub-title");
        layout.setSpacing(false);
        layout.setMargin(false);

        final Label label = new Label("Session Attributes");
        final HelpButton helpButton = clientDetailBuilder.buildSessionAttributesHelp(maxSessionAttributes);
        layout.addComponents(label, helpButton);

        // requireNonNull makes missing session details fail here with a NullPointerException
        // rather than inside the table.
        final ImmutableSet attributes = Objects.requireNonNull(clientData.getSessionDetails()).getSessionAttributes();
        final SessionAttributesTable attributesTable =
                new SessionAttributesTable(attributes, clientDetailBuilder, maxSessionAttributes);
        contentLayout.addComponents(layout, new Divider(), attributesTable);
    }

    /**
     * Shows the requested id as "Client not found", abbreviated to 30 characters: a 40-character
     * id shows its first 27 characters and three dots. Paging links and the refresh button still
     * appear.
     */
    private void buildNotFoundHeader(final HorizontalLayout header, final VerticalLayout info) {
        final Label topInfo = new Label(StringUtils.abbreviate(clientId, 30));
        topInfo.setStyleName("hmq-client-header-top-info");
        final Label subInfo = new Label("Client not found");
        subInfo.setStyleName("hmq-client-header-sub-info");
        info.addComponents(topInfo, subInfo);

        header.addComponent(info);
        addPagingLinks(header);

        header.addComponent(createRefreshButton());
    }

    /**
     * Shows the session's client id with its connection state, then paging links and refresh.
     * Disconnect and remove buttons are added only when they apply.
     */
    private void buildFoundHeader(final HorizontalLayout header, final VerticalLayout info) {
        final Label topInfo = new Label(StringUtils.abbreviate(sessionData2.getClientId(), 30));
        topInfo.setStyleName("hmq-client-header-top-info");
        final Label subInfo =
                new Label(clientConnected ? "connected" : "disconnected");
        subInfo.setStyleName("hmq-client-header-sub-info");
        info.addComponents(topInfo, subInfo);

        header.addComponent(info);
        addPagingLinks(header);

        header.addComponent(createRefreshButton());

        // Disconnect is offered only for a client the callback marked as connected.
        if (clientConnected) {
            header.addComponent(createDisconnectButton());
        }

        // Remove Session appears only when getWillDelay() is above zero; at 0 the button is left
        // out.
        if (sessionData2.getWillDelay() > 0) {
            header.addComponent(createRemoveSessionButton());
        }
    }

    /**
     * Creates the Next and Prev links from the client table's current filter and sort, which are
     * stored as session attributes. Returns without links when the UI has no session, which leaves
     * nextLink and prevLink null.
     */
    private void addPagingLinks(final @NotNull HorizontalLayout layout) {
        if (ui.getSession() == null) {
            return;
        }
        // This runs on the view's executor, so the client table's state is read under the session lock.
        @Nullable final Object filterAttribute;
        final String sortField;
        final SortDirection sortDirection;
        ui.getSession().lock();
        try {
            filterAttribute = ui.getSession().getAttribute("client-filters");
            sortField = (String) ui.getSession().getAttribute("client-sortfield");
            sortDirection = (SortDirection) ui.getSession().getAttribute("client-sortDirection");
        } finally {
            ui.getSession().unlock();
        }

        final Map<String, Object> filters;
        // Anything other than a Map, null included, counts as no filter.
        if (filterAttribute instanceof Map) {
            filters = (Map<String, Object>) filterAttribute;
        } else {
            filters = new HashMap<>();
        }

        // Asks the repository for the ids before and after clientId under that sort and filter;
        // either key may be null.
        final KeyValuePair<String, String> page = sessionPager.getNeighbours(clientId, sortField, sortDirection, filters);

        createNextLink(page);
        createPrevLink(page);

        // Next is added before Prev; onFiltersChanged reinserts them at these positions in the
        // same order.
        layout.addComponent(nextLink);
        layout.addComponent(prevLink);
    }

    /**
     * Rebuilds the Next and Prev links when a TableName event names the client table, but only
     * after addPagingLinks has created them. Under the session lock it rereads filters and sort,
     * asks for new neighbours, replaces both links at their old positions and pushes the change.
     */
    @Subscribe
    public void onFiltersChanged(final @NotNull TableName tableName) {

        // Events for other tables leave the links alone.
        if (!tableName.getTableName().equals("client")) {
            return;
        }

        final VaadinSession session = ui.getSession();
        if (ui == null || session == null || nextLink == null || prevLink == null) {
            return;
        }

        session.lock();
        try{
        @Nullable final Object filterAttribute = session.getAttribute("client-filters");

        final Map<String, Object> filters;
        if (filterAttribute instanceof Map) {
            filters = (Map<String, Object>) filterAttribute;
        } else {
            filters = new HashMap<>();
        }

        final var sortField = (String) session.getAttribute("client-sortfield");
        final var sortDirection = (SortDirection) session.getAttribute("client-sortDirection");

            // Indexes are taken before removal. With Next at 2 and Prev at 3, removing both and
            // inserting Next at 2 and then Prev at 3 restores the order; inserting Prev first
            // would end with Next before the refresh button and Prev after it.
            final int prevIndex = headerLayout.getComponentIndex(prevLink);
            final int nextIndex = headerLayout.getComponentIndex(nextLink);
            headerLayout.removeComponent(prevLink);
            headerLayout.removeComponent(nextLink);
            // The repository lookup runs while the session lock is held.
            final KeyValuePair<String, String> page = sessionPager.getNeighbours(clientId, sortField, sortDirection, filters);

            createNextLink(page);
            createPrevLink(page);
            headerLayout.addComponent(nextLink, nextIndex);
            headerLayout.addComponent(prevLink, prevIndex);
            ui.push();
        } finally {
            session.unlock();
        }
    }

    /**
     * With a next key the link comes from UiUtils.createClientLink; otherwise a disabled empty
     * Link is used, so the header always has a Next button. Caption, icon and styles are applied
     * in both cases.
     */
    private void createNextLink(final @NotNull KeyValuePair<String, String> keys) {
        if (keys.getNextKey() != null) {
            nextLink = UiUtils.createClientLink(true, keys.getNextKey(), 10, false);
        } else {
            nextLink = new Link();
            nextLink.setEnabled(false);
        }

        nextLink.setCaption("Next");
        nextLink.setIcon(FontAwesome.ARROW_RIGHT);
        nextLink.addStyleName("hmq-content-button");
        nextLink.addStyleName("hmq-client-detail-next-button");
    }

    /**
     * Mirrors createNextLink for the previous key.
     */
    private void createPrevLink(final @NotNull KeyValuePair<String, String> keys) {
        if (keys.getPrevKey() != null) {
            prevLink = UiUtils.createClientLink(true, keys.getPrevKey(), 10, false);
        } else {
            prevLink = new Link();
            prevLink.setEnabled(false);
        }
        prevLink.setCaption("Prev");
        prevLink.setIcon(FontAwesome.ARROW_LEFT);
        prevLink.addStyleName("hmq-content-button");
        prevLink.addStyleName("hmq-client-detail-prev-button");
    }

    /**
     * Green only when a session is present and the client is connected; a missing session and a
     * disconnected client both get red.
     */
    private @NotNull Label createClientIcon() {
        final Label icon = new Label();
        icon.setStyleName("hmq-client-icon");
        if (sessionPresent) {
            if (clientConnected) {
                icon.setCaption("");
                icon.addStyleName("hmq-client-icon-green");
            } else {
                icon.setCaption("");
                icon.addStyleName("hmq-client-icon-red");
            }
        } else {
            icon.setCaption("");
            icon.addStyleName("hmq-client-icon-red");
        }
        return icon;
    }

    /**
     * The listener receives whether getWillDelay() is 0 and whether the session is authenticated;
     * both are read from sessionData2 when the header is built, not when the button is clicked.
     */
    private @NotNull Button createDisconnectButton() {
        final Button button = new Button("Disconnect Client");
        button.setIcon(FontAwesome.STOP_CIRCLE_O);
        button.addStyleName("hmq-content-head-button");
        button.addStyleName("hmq-disconnect-client-button");
        button.addClickListener(new ClientDisconnectListener(ui, sessionData2.getClientId(), sessionData2.getWillDelay() == 0,
                sessionData2.isAuthenticated(), sessionManager));
        return button;
    }

    /**
     * The connected flag given to the listener is likewise fixed when the header is built.
     */
    private @NotNull Button createRemoveSessionButton() {
        final Button button = new Button("Remove Session");
        button.setIcon(FontAwesome.TRASH);
        button.addStyleName("hmq-content-head-button");
        button.addStyleName("hmq-invalidate-session-button");
        button.addClickListener(new InvalidateSessionListener(ui, sessionData2.getClientId(), clientConnected, sessionManager));
        return button;
    }

    /**
     * Client data is loaded once per buildView; this button reloads the browser page.
     */
    private @NotNull Button createRefreshButton() {
        final Button button = new Button(" Refresh Page");
        button.setIcon(FontAwesome.REFRESH);
        button.addStyleName("hmq-content-head-button");
        button.addStyleName("hmq-refresh-page-button");
        button.addClickListener((Button.ClickListener) event -> ui.getPage().reload());
        return button;
    }

    //---- interface implementation ----

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public String getTitleStyle() {
        return TITLE_STYLE;
    }

    @Override
    public String getViewId() {
        return VIEW_ID;
    }

    /**
     * Returns the parent view id, not VIEW_ID.
     */
    @Override
    public String getViewName() {
        return PARENT_VIEW_ID;
    }

    /**
     * Null until buildView has created the content layout.
     */
    @Override
    public VerticalLayout getViewLayout() {
        return contentLayout;
    }

    /**
     * Receives the result of getClientDetails and owns the view future from then on. It sets the
     * client state fields, builds the sections, and completes the future once their loading
     * finishes, or fails it.
     */
    private class SessionLoadCallback implements FutureCallback<ClientDetails> {

        private @NotNull
        final SettableFuture<Component> future;

        private SessionLoadCallback(final @NotNull SettableFuture<Component> future) {
            this.future = future;

        }

        /**
         * State fields must be set before loadSections, since every section builder reads them.
         */
        public void onSessionLoaded(final @Nullable ClientDetails cl) {
            final ListenableFuture<Void> loadFuture;
            if (cl != null) {
                clientData = cl;
                // The connected flag is taken from getCleanStart() of the connection details and
                // is false when there are none.
                clientConnected =
                        (clientData.getConnectionDetails() != null) &&
                                clientData.getConnectionDetails().getCleanStart();
                sessionData2 =
                        clientData.getSessionDetails() != null ?
                                clientData.getSessionDetails().getConnectionDetails() : null;
                // A session counts as present only when session details exist and report
                // isSessionPresent().
                sessionPresent =
                        (clientData.getSessionDetails() != null) &&
                                clientData.getSessionDetails().isSessionPresent();
                // When the stored session has clean start set but the client is not connected,
                // removeShared is called for that client before any section is built.
                if ((sessionPresent && sessionData2 != null) &&
                        (sessionData2.getCleanStart() && !clientConnected)) {
                    sessionManager.removeShared(sessionData2.getClientId());
                }

                loadFuture = loadSections();
            } else {
                // Null details skip every section, so contentLayout is attached empty.
                loadFuture = Futures.immediateFuture(null);
            }

            // directExecutor runs these callbacks on the thread that completes loadFuture.
            Futures.addCallback(loadFuture, new FutureCallback<>() {

                // Attaches the content and hides the loading layout under the session lock. The
                // future is set in the finally block, so it completes even if attaching throws;
                // without a session it completes with the root layout and no content attached.
                private void showContent(final @Nullable Void empty) {
                    final VaadinSession session = ui.getSession();

                    if (session != null) {
                        session.lock();
                        try {
                            rootLayout.addComponent(contentLayout);
                            loadingLayout.setVisible(false);
                        } finally {
                            session.unlock();
                            future.set(rootLayout);
                        }
                    } else {
                        future.set(rootLayout);
                    }

                }

                @Override
                public void onFailure(@NotNull final Throwable exception) {
                    future.setException(exception);
                    // The view future is failed before ThrowableHelper.rethrowIfError runs, so it
                    // is settled whatever that call does.
                    ThrowableHelper.rethrowIfError(exception);
                }

                @Override
                public void onSuccess(@Nullable final Void result) {
                    showContent(result);
                }

            }, MoreExecutors.directExecutor());

        }

        @Override
        public void onFailure(@NotNull final Throwable exception) {
            // A failed lookup fails the view future, and no section is built.
            future.setException(exception);
        }

        @Override
        public void onSuccess(@Nullable final ClientDetails result) {
            onSessionLoaded(result);
        }

    }



}
