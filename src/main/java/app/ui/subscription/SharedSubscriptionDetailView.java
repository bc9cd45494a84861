/*
 * Shows the detail page for one shared subscription, whose topic comes base64url-encoded in the
 * URI fragment. buildView runs on the injected executor. It registers this view on the event bus,
 * checks permission, builds contentLayout, decodes the topic and asks the
 * SharedSubscriptionProvider for the subscription asynchronously. The callback then builds the
 * heading, the information sections and the client table under the session lock, and completes the
 * returned future with rootLayout. The Prev/Next links come from ClientRepository.getNeighbours,
 * using filters and sorting stored as session attributes; onSubscriptionEvent rebuilds them in
 * place when a "shared-subscriptions" TableName event arrives. Fields such as currentUi, topic and
 * contentLayout are set during buildView and read later by builders and the event handler, so
 * those methods return early while they are null.
 */
package app.ui.subscription;

import config2.ConfigReader;

import controlcenter.model.TableName;
import controlcenter.model.CountingEventBus;

import app.widget.Divider;
import app.widget.HeaderBar;
import app.widget.KeyLabel;
import app.widget.ValueLabel;
import app.widget.HelpButton;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import app.ui.resources.ImageResources;

import app.controlcenter.ControlCenterService;
import controlcenter.ControlCenterFrontendExecutor;
import controlcenter.view.BaseView;

import app.clientdetail.DetailViewUtils;
import app.core.UiUtils;
import app.core.ViewContentLoader;
import auth.PermissionChecks;

import repository.ClientRepository;
import persistence.KeyValuePair;

import cluster.sharedsubscription.SharedSubscriber;
import cluster.sharedsubscription.SharedSubscriptionInfo;
import cluster.sharedsubscription.SharedSubscriptionKey;
import cluster.sharedsubscription.SharedSubscriptionProvider;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;

import ui.popup.PopupWindow;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class SharedSubscriptionDetailView extends BaseView {

    /**
     * Serves as the root layout id, as the view id in navigation, and as the prefix length skipped
     * when the topic is decoded from the URI fragment.
     */
    public final static String SHARED_SUBSCRIPTION_DETAIL_VIEW = "SharedSubscriptionDetail";
    /**
     * Returned by getViewName, separately from the view id.
     */
    public final static String SHARED_SUBSCRIPTIONS_VIEW= "SharedSubscriptions";

    private final static String TITLE = "Shared Subscription Detail";
    private final static String TITLE_STYLE = "hmq-title";

    /**
     * Runs the body of buildView and also receives the provider callback, so content building
     * happens on this executor, not on a request thread.
     */
    private final @NotNull ListeningExecutorService executor9;
    private final @NotNull ControlCenterService controlCenterService;
    /**
     * Only used for getNeighbours, which supplies the previous and next topic for the paging
     * links.
     */
    private final @NotNull ClientRepository<SharedSubscriptionKey> queryService;
    private final @NotNull SharedSubscriptionProvider sharedSubscriptionService;
    private final @NotNull DetailViewUtils componentBuilder;
    private final @NotNull CountingEventBus eventBus;

    private final @NotNull CssLayout rootLayout;

    /**
     * Read once at construction; caps the number of subscriber rows and is also passed into the
     * clients help text.
     */
    private final int maxClientsVisible;

    /**
     * Set only when the provider returns non-null info; the section builders return early or
     * produce empty layouts while it is null.
     */
    private @Nullable SharedSubscriptionInfo subscriptionDetail;
    /**
     * Holds the decoded topic, or "" when decoding failed; it is the key for both the provider
     * lookup and the neighbour query.
     */
    private @Nullable String topic;

    private @Nullable VerticalLayout contentLayout;
    private @Nullable VerticalLayout loadingLayout;

    /**
     * The event handler removes the paging links from this layout and reinserts them at their
     * previous indices.
     */
    private @Nullable HorizontalLayout headingLayout; // we need the heading for paging

    /**
     * Captured at the start of buildView, because the event handler and the refresh button run
     * later, outside the build.
     */
    private @Nullable UI currentUi;

    /**
     * Replaced on every setupNextButton call, so the layout must be given the new instance each
     * time.
     */
    private @Nullable Component nextLink;
    private @Nullable Component prevLink;

    /**
     * Stores the collaborators, creates the root layout and reads the client limit. The same
     * executor is passed to the base class and kept as executor9.
     */
    @Inject
    SharedSubscriptionDetailView(final @NotNull HeaderBar headerBar,
                                 final @NotNull ViewContentLoader viewContentLoader,
                                 final @ControlCenterFrontendExecutor @NotNull ListeningExecutorService executorService,
                                 final @NotNull ControlCenterService controlCenterService,
                                 final @NotNull ConfigReader configReader,
                                 final @NotNull ClientRepository<SharedSubscriptionKey> queryService,
                                 final @NotNull SharedSubscriptionProvider sharedSubscriptionService,
                                 final @NotNull DetailViewUtils componentBuilder,
                                 final @NotNull CountingEventBus eventBus) {

        super(headerBar, viewContentLoader, executorService);
        this.executor9 = executorService;
        this.controlCenterService = controlCenterService;
        this.componentBuilder = componentBuilder;
        this.eventBus = eventBus;
        this.queryService = queryService;
        this.sharedSubscriptionService = sharedSubscriptionService;

        // Creating the root layout at construction means every completion path of buildView has a
        // component to hand back, including the early returns.
        rootLayout  = createRootLayout();
        this.maxClientsVisible = configReader.getInt("control-center.max-clients-visible.count");
    }


    /**
     * Returns at once with a future that the executor completes later. It completes with
     * rootLayout in three cases: when permission is denied (after navigating to "Error"), when no
     * info is found (after showError) and when content is built. It completes exceptionally on
     * provider failure or on an exception in the executor task.
     */
    @Override
    public @NotNull ListenableFuture<Component> buildView() {

        final SettableFuture<Component> future = SettableFuture.create();

        executor9.execute(() -> {

            try {

                rootLayout.setId(SHARED_SUBSCRIPTION_DETAIL_VIEW);
                currentUi = getUI();
                componentBuilder.setUi(currentUi);

                // Register the event bus so notifications about data changes will reach the UI.
                eventBus.register(this);

                // Throws when the view is not attached to a UI; the outer catch turns that into an
                // exceptional future.
                final String username = getUsername(Objects.requireNonNull(currentUi));

                if (!PermissionChecks.canViewSharedSubscriptions(controlCenterService, username)) {

                    final VaadinSession vaadinSession = currentUi.getSession();

                    // Navigation changes UI state from an executor thread, so the session lock is
                    // held around it; the future is still completed so the caller is not left
                    // waiting.
                    vaadinSession.lock();

                    try {

                        currentUi.getNavigator().navigateTo("Error");

                        future.set(rootLayout); // early return
                    } finally {

                        vaadinSession.unlock();
                    }

                    return;
                }

                // Created only after the permission check passes; showError and all section
                // builders need it to be non-null.
                contentLayout = new StyledVerticalLayout();
                contentLayout.setSizeFull();
                contentLayout.setMargin(true);
                contentLayout.setSpacing(false);
                contentLayout.setStyleName("hmq-content");
                contentLayout.setId("hmq-content");

                // Decoded after the UI is captured, because decoding reads the page fragment
                // through currentUi.
                topic = decodeTopicFromFragment();

                rootLayout.addComponent(contentLayout); // add the content to the root

                // Asynchronous lookup; its result is handled by the callback below on executor9.
                final ListenableFuture<SharedSubscriptionInfo> detailFuture = sharedSubscriptionService.findSharedSubscription(topic);

                Futures.addCallback(detailFuture,
                        new FutureCallback<Object>() {

                            // Splits the result into the error page for null and the content build
                            // otherwise; both branches finish by completing the view future.
                            private void handleSubscription(final @Nullable SharedSubscriptionInfo subscriptionInfo) {

                                if (subscriptionInfo == null) {

                                    // no shared subscription detail available
                                    showError();
                                    future.set(rootLayout);

                                } else {

                                    // Stored before buildContent runs, because the section and
                                    // table builders read the field rather than a parameter.
                                    subscriptionDetail = subscriptionInfo;

                                    // the paging controls read the session's attributes, which needs its lock
                                    currentUi.getSession().lock();
                                    try {
                                        buildContent();
                                    } finally {
                                        currentUi.getSession().unlock();
                                    }

                                    future.set(rootLayout);
                                }
                            }


                            @Override
                            public void onFailure(final @NotNull Throwable throwable) {
                                // Passes the provider failure on to the view future; no error
                                // content is rendered in this case.
                                future.setException(throwable);
                            }


                            @Override
                            public void onSuccess(final @Nullable Object result) {

                                // The callback is typed on Object, so the result is cast back
                                // here; a null result is routed to the error branch.
                                handleSubscription((SharedSubscriptionInfo) result);
                            }
                        },
                        executor9);

            } catch (final Exception ex) {
                // Covers exceptions thrown on the executor before the callback is registered, such
                // as a missing UI or a failed permission lookup.
                future.setException(ex);
            }
        });

        return future;
    }

    @Override
    public void detach() {
        // Balances the register call in buildView, so the bus stops delivering TableName events to
        // a detached view.
        eventBus.unregister(this);
        super.detach();
    }


    /**
     * Replaces the page content with an error message, a link back to the Dashboard and a logo,
     * and hides the loading layout. It does nothing when there is no UI or session yet. It holds
     * the session lock because it can run on executor9.
     */
    public void showError() {

        if (currentUi == null) {
            return;
        }

        final VaadinSession vaadinSession = currentUi.getSession();

        if (vaadinSession == null) {
            return;
        }

        vaadinSession.lock();

        try {

            // Throws when called before buildView has created the content layout.
            Preconditions.checkNotNull(contentLayout);

            contentLayout.removeAllComponents();

            contentLayout.setSpacing(true);
            // setStyleName drops any earlier styles, so the error style is added on top of just
            // the base content style.
            contentLayout.setStyleName("hmq-content");
            contentLayout.addStyleName("hmq-content-error");

            final Label errorHeaderLabel = new Label("<b>This feature is not available until every node in the cluster has the minimum version of 4.4.0.</b>", ContentMode.HTML);
            errorHeaderLabel.setSizeUndefined();

            final Label errorFooterLabel = new Label("Click <b><a href='#!Dashboard'>here</a></b> to return to Dashboard.", ContentMode.HTML);
            errorFooterLabel.setSizeUndefined();

            final Image logoImage = new Image();
            logoImage.setSource(ImageResources.logoBlack);

            contentLayout.addComponents(errorHeaderLabel, errorFooterLabel, logoImage);
            contentLayout.setComponentAlignment(errorHeaderLabel, Alignment.MIDDLE_CENTER);
            contentLayout.setComponentAlignment(errorFooterLabel, Alignment.MIDDLE_CENTER);
            contentLayout.setComponentAlignment(logoImage, Alignment.MIDDLE_CENTER);

            loadingLayout.setVisible(false);
        } finally {

            vaadinSession.unlock();
        }
    }

    /**
     * Decodes the base64url encoded topic from the URI fragment, or returns an empty string if that fails.
     */
    private @NotNull String decodeTopicFromFragment() {

        try {

            // Skips the view id plus two characters. The id is 24 characters long, so decoding
            // starts at index 26: "!SharedSubscriptionDetail/xyz" yields "xyz".
            final String fragment = Objects.requireNonNull(currentUi).getPage().getUriFragment().substring(SHARED_SUBSCRIPTION_DETAIL_VIEW.length() + 2 );

            // Decoded bytes are read as UTF-8, so topics with non-ASCII characters round-trip.
            return new String(BaseEncoding.base64Url().decode(fragment), Charsets.UTF_8);

        } catch (final Exception ex) {

            // Catches a missing fragment, a fragment shorter than 26 characters and text that is
            // not valid base64url alike.
            return "";
        }
    }


    /**
     * Only returns the layout stored by createLoadingLayout and never builds one; it is null
     * before that call.
     */
    @Override
    public @Nullable VerticalLayout getOrCreateLoadingLayout() {
        return loadingLayout;
    }


    /**
     * Stores the layout in loadingLayout as well as returning it, because showError later hides it
     * through that field.
     */
    @Override
    public @NotNull VerticalLayout createLoadingLayout() {

        loadingLayout = new StyledVerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        loadingLayout.setVisible(true);

        final ProgressBar loadingProgress = new ProgressBar();
        loadingProgress.setStyleName("hmq-loading-progress");
        loadingProgress.setEnabled(false);
        // Indeterminate, because no progress count exists for the lookup.
        loadingProgress.setIndeterminate(true);

        final HorizontalLayout loadingInfo = new StyledHorizontalLayout();
        loadingInfo.setStyleName("hmq-loading-refresh-info");
        final Label loadingText = new Label("Loading Shared Subscription Detail....");
        loadingInfo.addComponent(loadingText);

        final Label takeSomeTime = new Label("Depending on the number of available shared subscriptions this can take a few minutes.");
        takeSomeTime.setStyleName("hmq-loading-take-time-info");

        loadingLayout.addComponents(loadingProgress, loadingInfo, takeSomeTime);

        return loadingLayout;
    }

    /**
     * Each builder appends to contentLayout, so this order sets the on-page order. The heading
     * comes first and also creates the headingLayout that the paging controls and event handler
     * use.
     */
    private void buildContent() {

        buildHeading();

        buildInfoSection();

        buildClientsTable();
    }

    /**
     * Adds nothing when UI state is missing, when the user may not see client ids, or when the
     * subscription has no subscribers.
     */
    private void buildClientsTable() {

        if (contentLayout == null) {
            return;
        }

        if (currentUi == null) {
            return;
        }

        if (subscriptionDetail == null) {
            return;
        }

        final String username = getUsername(currentUi);

        if (!PermissionChecks.canSeeClientId(controlCenterService, username)) {

            return; // the user may not see the clients of a shared subscription
        }

        final List<SharedSubscriber> subscribers = subscriptionDetail.getSubscribers();

        if (subscribers.size() == 0) {

            return;
        }

        // Sorts by SharedSubscriber natural order, then truncates; with a limit of 50 and 120
        // subscribers, rows are built for the first 50 in sorted order.
        final List<SharedSubscriber> subscribersToShow = subscribers.stream()
                .sorted(Comparator.naturalOrder())
                .limit(maxClientsVisible)
                .collect(Collectors.toUnmodifiableList());


        final VerticalLayout clientsTable = new StyledVerticalLayout();
        clientsTable.setStyleName("hmq-subscription-clients-table");

        final HorizontalLayout clientHeading = new StyledHorizontalLayout();
        clientHeading.setStyleName("hmq-sub-title");

        final Label headingLabelClients = new Label("Clients");
        final HelpButton clientsHeading = componentBuilder.buildClientsHelp(maxClientsVisible);

        clientHeading.addComponents(headingLabelClients, clientsHeading);
        clientsTable.addComponents(clientHeading, new Divider());

        final HorizontalLayout headRow = new StyledHorizontalLayout();
        headRow.setSizeFull();
        headRow.setStyleName("hmq-subscription-clients-table-head-row");

        final Label icon = new Label();
        final Label clientIdLabel = new Label("Client ID");
        final Label qosLabel = new Label("QoS");

        headRow.addComponents(icon, clientIdLabel, qosLabel);
        // The ratios 0.05, 0.71 and 0.24 sum to 1 and match those in createClientRow, so header
        // columns line up with the rows.
        headRow.setExpandRatio(icon, 0.05f);
        headRow.setExpandRatio(clientIdLabel, 0.71f);
        headRow.setExpandRatio(qosLabel, 0.24f);


        clientsTable.addComponent(headRow);

        for (final SharedSubscriber subscriber : subscribersToShow) {

            final HorizontalLayout clientRow = createClientRow(subscriber);

            clientsTable.addComponent(clientRow);
        }

        // Adds a note when rows were cut off; for 120 subscribers and a limit of 50 it reads "120
        // clients available, only the first 50 are shown here."
        if (subscribers.size() > maxClientsVisible) {

            final KeyLabel ellipsis = new KeyLabel("...");

            final ValueLabel moreInfo = new ValueLabel(subscribers.size() + " clients available, only the first " + maxClientsVisible + " are shown here.");

            clientsTable.addComponents(ellipsis, moreInfo);
        }

        contentLayout.addComponent(clientsTable);
    }

    /**
     * Builds one table row: a status icon, a client link whose form depends on the user's
     * client-detail permission, and the subscriber type text.
     */
    private @NotNull HorizontalLayout createClientRow(final @NotNull SharedSubscriber subscriber) {

        final HorizontalLayout clientRow = new StyledHorizontalLayout();
        clientRow.setWidth(100, Sizeable.Unit.PERCENTAGE);
        clientRow.setStyleName("hmq-subscription-clients-table-row");
        clientRow.setSpacing(false);
        clientRow.setMargin(false);

        final Label clientStatus = new Label();
        // The username and permission are looked up again for every row; requireNonNull fails if
        // the UI was never captured.
        final Component clientIdLink = UiUtils.createClientLink(PermissionChecks.canViewClientDetails(controlCenterService,
                        getUsername(Objects.requireNonNull(currentUi))),
                subscriber.getClientId(),
                90,
                true);
        final Label clientQos = new Label(subscriber.getType().toString());

        // A green icon marks subscribers whose isShared is true; a red icon marks all others.
        if (subscriber.isShared()) {
            clientStatus.setIcon(ImageResources.clientGreenIcon);
        } else {
            clientStatus.setIcon(ImageResources.clientRedIcon);
        }

        clientRow.addComponents(clientStatus, clientIdLink, clientQos);
        clientRow.setExpandRatio(clientStatus, 0.05f);
        clientRow.setExpandRatio(clientIdLink, 0.71f);
        clientRow.setExpandRatio(clientQos, 0.24f);

        return clientRow;
    }

    /**
     * Builds the top row as an info block (the topic, when known), then the Next and Prev links
     * from buildPagingControls, then the refresh button, and appends it to the content.
     */
    private void buildHeading() {

        if (contentLayout == null) {
            return;
        }

        headingLayout = new StyledHorizontalLayout();
        headingLayout.setSizeFull();
        headingLayout.setSpacing(false);
        headingLayout.setMargin(false);
        headingLayout.setStyleName("hmq-shared-subscription-detail-heading");

        final VerticalLayout headinInfo = new StyledVerticalLayout();
        headinInfo.setSizeUndefined();
        headinInfo.setSpacing(false);
        headinInfo.setMargin(false);
        headinInfo.setStyleName("hmq-shared-subscription-detail-heading-info");

        if (topic != null && !topic.isEmpty()) {

            final KeyLabel topicKeyLabel = new KeyLabel("Topic");

            // The name should not be too long
            final Label topicLabel = new Label(StringUtils.abbreviate(topic, 70));
            topicLabel.setStyleName("hmq-client-header-top-info");

            headinInfo.addComponents(topicKeyLabel, topicLabel);
        }

        headingLayout.addComponent(headinInfo);

        buildPagingControls();

        headingLayout.addComponent(createRefreshButton());

        // Indices 0 to 3 are the info block, Next, Prev and refresh in insertion order; the ratios
        // 0.60 + 0.15 + 0.125 + 0.125 sum to 1.
        headingLayout.setExpandRatio(headingLayout.getComponent(0), 0.60f);
        headingLayout.setExpandRatio(headingLayout.getComponent(1), 0.15f);
        headingLayout.setExpandRatio(headingLayout.getComponent(2), 0.125f);
        headingLayout.setExpandRatio(headingLayout.getComponent(3), 0.125f);

        contentLayout.addComponent(headingLayout);
    }

    /**
     * Adds a title and divider, then places the general, queue and restrictions sections side by
     * side in one full-width row.
     */
    private void buildInfoSection() {

        if (contentLayout == null) {
            return;
        }

        if (currentUi == null) {
            return;
        }

        if (subscriptionDetail == null) {
            return;
        }

        final Label title = new Label("Shared Subscription Information");
        title.addStyleName("hmq-sub-title");
        final Divider divider = new Divider();

        contentLayout.addComponents(title, divider);

        final VerticalLayout generalSection = buildGeneralSection();

        final VerticalLayout queueSection = buildQueueSection();

        final VerticalLayout restrictionsSection = buildRestrictionsSection();

        final HorizontalLayout sectionLayout = new StyledHorizontalLayout();
        sectionLayout.setSizeFull();
        sectionLayout.setSpacing(true);
        sectionLayout.setMargin(false);
        sectionLayout.addComponents(generalSection, queueSection, restrictionsSection);

        contentLayout.addComponent(sectionLayout);
    }

    /**
     * Shows the maximum queue size and the discard policy, or returns an empty layout when no info
     * is loaded.
     */
    private VerticalLayout buildRestrictionsSection() {

        final VerticalLayout restrictions = new StyledVerticalLayout();



        if (subscriptionDetail == null) {
            return restrictions;
        }

        final HorizontalLayout heading = new StyledHorizontalLayout();
        heading.setStyleName("hmq-info-heading");

        final Label headingLabel = new Label("Restrictions");
        final HelpButton helpButton = componentBuilder.buildRestrictionsHelp();

        heading.addComponents(headingLabel, helpButton);

        final KeyLabel messageSizeLabel = new KeyLabel("Maximum Message Queue Size");
        final KeyLabel dropStrategyLabel = new KeyLabel("Drop Strategy for Queued Messages");
        // The count is formatted with the shared number format and suffixed with " Messages".
        final ValueLabel messageSize = new ValueLabel(componentBuilder.getNumberFormat().format(subscriptionDetail.getMaxQueueSize()) + " Messages");
        // Turns the enum constant name into readable text: a constant named DROP_OLDEST would
        // display as "Drop oldest".
        final ValueLabel dropStrategy = new ValueLabel(StringUtils.capitalize(subscriptionDetail.getDiscardPolicy().name().toLowerCase().replace('_', ' ')));

        restrictions.addComponents(heading, messageSizeLabel, messageSize, dropStrategyLabel, dropStrategy);

        return restrictions;
    }

    /**
     * Shows the current queue size in the same number format, or an empty layout when no info is
     * loaded.
     */
    private @NotNull VerticalLayout buildQueueSection() {

        final VerticalLayout queueSection = new StyledVerticalLayout();

        if (subscriptionDetail == null) {
            return queueSection;
        }

        final HorizontalLayout heading = new StyledHorizontalLayout();
        heading.setStyleName("hmq-info-heading");

        final Label headingLabel = new Label("Queue");
        final HelpButton helpButton = componentBuilder.buildQueueHelp();

        heading.addComponents(headingLabel, helpButton);

        final KeyLabel sizeLabel = new KeyLabel("Message Queue Size");
        final ValueLabel messageSize = new ValueLabel(componentBuilder.getNumberFormat().format(subscriptionDetail.getQueueSize()) + " Messages");

        queueSection.addComponents(heading, sizeLabel, messageSize);

        return queueSection;
    }

    /**
     * Shows the topic and share name from the loaded info. The local topic shadows the decoded
     * topic field.
     */
    private VerticalLayout buildGeneralSection() {

        final VerticalLayout generalSection = new StyledVerticalLayout();

        if (subscriptionDetail == null) {
            return generalSection;
        }

        final HorizontalLayout heading = new StyledHorizontalLayout();
        heading.setStyleName("hmq-info-heading");

        final Label headingLabel = new Label("General");
        final HelpButton helpButton = componentBuilder.buildSharedGeneralHelp();

        heading.addComponents(headingLabel, helpButton);
        generalSection.addComponent(heading);

        final KeyLabel topicLabel = new KeyLabel("Topic");
        final KeyLabel sharedNameLabel = new KeyLabel("Shared Name");

        final String topic = subscriptionDetail.getTopic();
        final String shareName = subscriptionDetail.getShareName();

        final PopupWindow topicPopup = componentBuilder.createTextPopup("Topic", topic);
        final PopupWindow sharedNamePopup = componentBuilder.createTextPopup("Shared Name", shareName);

        // Values longer than 20 characters are cut to 20 (17 characters plus "...") and paired
        // with a "(show more)" link that opens a popup with the full text; shorter values are
        // shown whole.
        final Component topicComponent = componentBuilder.createLabelWithOptionalLink(topic.length() > 20, "(show more)", StringUtils.abbreviate(topic, 20), topicPopup);
        final Component sharedNameLongLabel = componentBuilder.createLabelWithOptionalLink(shareName.length() > 20, "(show more)", StringUtils.abbreviate(shareName, 20), sharedNamePopup);

        generalSection.addComponents(topicLabel, topicComponent, sharedNameLabel, sharedNameLongLabel);

        return generalSection;
    }


    /**
     * Reads filters and sorting from session attributes, asks the repository for the neighbouring
     * topics and adds the two paging links to the heading. Callers must hold the session lock,
     * which handleSubscription does.
     */
    private void buildPagingControls() {

        if (currentUi == null) {
            return;
        }

        final VaadinSession vaadinSession = currentUi.getSession();

        if (headingLayout == null || vaadinSession == null || topic == null) {
            return;
        }

        final Object filtersInSession = currentUi.getSession().getAttribute("shared-subscriptions-filters");

        final Map<String, Object> filters;

        // Falls back to an empty filter map when the attribute is missing or is not a Map.
        if (filtersInSession instanceof Map) {

            //noinspection unchecked
            filters = (Map<String, Object>) filtersInSession;
        } else {
            filters = new HashMap<>();
        }

        // Both values may be null when nothing is stored; they are passed to getNeighbours as they
        // are.
        final String sortField = (String) currentUi.getSession().getAttribute("shared-subscriptions-sortfield");
        final SortDirection sortDirection = (SortDirection) currentUi.getSession().getAttribute("shared-subscriptions-sortDirection");

        final KeyValuePair<String, String> topics = queryService.getNeighbours(topic,
                sortField,
                sortDirection,
                filters);

        setupNextButton(topics);

        setupPrevButton(topics);


        // Added right after the info block, so Next takes index 1 and Prev index 2, which the
        // expand ratios in buildHeading rely on.
        headingLayout.addComponent(nextLink);
        headingLayout.addComponent(prevLink);
    }


    /**
     * Guava EventBus calls this for every TableName posted on the bus. Only "shared-subscriptions"
     * events matter, and only after the paging links exist; it then recomputes the neighbours and
     * swaps the links in place.
     */
    @Subscribe
    public void onSubscriptionEvent(final @NotNull TableName tableName) {

        if (!(tableName.getTableName().equals("shared-subscriptions"))) {
            return; // not for us
        }

        if (currentUi == null) {
            return;
        }

        final VaadinSession vaadinSession = currentUi.getSession();

        if (topic == null || vaadinSession == null) {
            return;
        }

        if (nextLink == null || prevLink == null || headingLayout == null) {
            return;
        }

        // Events arrive on the posting thread, outside any request, so the session lock is needed
        // both for the attributes and for changing components.
        vaadinSession.lock();

        try {

            final Object o = vaadinSession.getAttribute("shared-subscriptions-filters");
            final Map<String, Object> filters;

            if (o instanceof Map) {

                //noinspection unchecked
                filters = (Map<String, Object>) o;
            } else {
                filters = new HashMap<>();
            }

            final String sortField = (String) vaadinSession.getAttribute("shared-subscriptions-sortfield");
            final SortDirection sortDirection = (SortDirection) vaadinSession.getAttribute("shared-subscriptions-sortDirection");

            // Indices are saved before removal. With next at 1 and prev at 2, removal leaves
            // [info, refresh]; inserting next at 1 and then prev at 2 restores [info, next, prev,
            // refresh].
            final int prevNdx = headingLayout.getComponentIndex(prevLink);
            final int nextNdx = headingLayout.getComponentIndex(nextLink);

            headingLayout.removeComponent(prevLink);
            headingLayout.removeComponent(nextLink);

            final KeyValuePair<String, String> topics = queryService.getNeighbours(topic,
                    sortField,
                    sortDirection,
                    filters);

            setupNextButton(topics);

            setupPrevButton(topics);

            headingLayout.addComponent(nextLink, nextNdx);
            headingLayout.addComponent(prevLink, prevNdx);

            // Sends the changed components to the browser, since no request is in progress to
            // carry them.
            currentUi.push();

        } finally {

            vaadinSession.unlock();
        }
    }


    /**
     * Uses a link to the next topic when one exists, otherwise a disabled empty Link. Both get the
     * same caption, icon and styles, so the heading looks the same either way.
     */
    private void setupNextButton(final @NotNull KeyValuePair<String, String> topics) {

        if (topics.getNext() != null) {
            nextLink = UiUtils.createSubscriptionLink(true, topics.getNext(), 10, false);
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
     * Mirrors setupNextButton for the previous topic, storing the result in prevLink.
     */
    private void setupPrevButton(final @NotNull KeyValuePair<String, String> topics) {

        if (topics.getPrevious() != null) {
            prevLink = UiUtils.createSubscriptionLink(true, topics.getPrevious(), 10, false);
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
     * Reloads the whole browser page, which rebuilds the view and fetches the subscription and
     * neighbours again.
     */
    private @NotNull Button createRefreshButton() {

        final Button refreshLink = new Button(" Refresh Page");

        refreshLink.setIcon(FontAwesome.REFRESH);
        refreshLink.addStyleName("hmq-content-head-button");
        refreshLink.addStyleName("hmq-refresh-page-button");

        refreshLink.addClickListener(event -> currentUi.getPage().reload());

        return refreshLink;
    }


    @Override
    public String getTitle() {
        return TITLE;
    }


    @Override
    public String getTitleStyle() {
        return TITLE_STYLE;
    }


    /**
     * Same as the constant used for the root layout id and for decoding the fragment.
     */
    @Override
    public String getViewId() {
        return SHARED_SUBSCRIPTION_DETAIL_VIEW;
    }


    @Override
    public String getViewName() {
        return SHARED_SUBSCRIPTIONS_VIEW;
    }


    /**
     * Null until buildView gets past the permission check.
     */
    @Override
    public @Nullable VerticalLayout getViewLayout() {
        return contentLayout;
    }
}
