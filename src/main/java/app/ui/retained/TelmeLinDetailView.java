/*
 * Shows the details of one retained message, chosen by a topic that is Base64url-encoded in the
 * URL fragment, together with Prev/Next links to neighbouring topics of the retained message
 * table. buildView does its work on the frontend executor: it registers on the event bus, checks
 * permissions, decodes the topic and loads the message asynchronously. When the load finishes it
 * builds the heading, the message information columns and the user properties, in that order, into
 * contentLayout. The paging links come from queryService.getNeighbours, using the table's filter
 * and sort state read from session attributes. The links are rebuilt whenever a TableName event
 * for the "retained" table arrives. The fields ui, topic, message, contentLayout, headingLayout
 * and the two links are set during the build and read later by the event handler, and detach
 * unregisters from the bus.
 */
package app.ui.retained;

import config2.ConfigReader;

import controlcenter.model.CountingEventBus;
import controlcenter.model.TableName;

import app.widget.Divider;
import app.widget.HeaderBar;
import app.widget.HelpButton;
import app.widget.KeyLabel;
import app.widget.ValueLabel;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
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

import app.clientdetail.DetailViewUtils;

import app.controlcenter.ControlCenterService;
import controlcenter.ControlCenterFrontendExecutor;

import app.core.UiUtils;
import app.core.ViewContentLoader;

import app.ui.resources.ImageResources;

import audit.AuditLog;

import auth.PermissionChecks;

import format.PayloadFormatIndicator;

import controlcenter.view.BaseView;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;

import ui.popup.PopupWindow;

import repository.ClientRepository;
import persistence.KeyValuePair;

import retained2.EntryRecord;
import retained2.TelmeLin;
import retained2.TelmeLinStore2;

import app.mqtt.base.UserProperties2;
import app.userproperties.UserProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance keeps the state of one view, filled in step by step while it is built, so most
 * fields start as null and each builder method checks the ones it needs before it uses them.
 */
public class TelmeLinDetailView extends BaseView {

    /**
     * Appears only in the text that showVersionError displays when the loader returns no message.
     */
    public static final String minimumVersion = "4.3.0";
    /**
     * Used as the root layout id and also as a length: readTopicFromFragment skips viewId.length()
     * + 2 leading fragment characters, which is 14 + 2 = 16 for this value.
     */
    public static final String viewId = "TelmeLinDetail";
    public static final String groupName = "RetainedMessages";
    private static final Logger logger = LoggerFactory.getLogger(TelmeLinDetailView.class);
    /**
     * Sets how many properties go in one row. The 25 percent width per property used for a partly
     * filled last row is 100 / 4.
     */
    private static final int propertiesPerRow = 4;

    private static final String title = "Retained Message Detail";
    private static final String titleStyle = "hmq-title";

    @NotNull
    private final ListeningExecutorService executor8;
    @NotNull
    private final ControlCenterService userContext;
    @NotNull
    private final ClientRepository<EntryRecord> queryService;
    @NotNull
    private final TelmeLinStore2 messageLoader;
    @NotNull
    private final DetailViewUtils componentFactory;
    @NotNull
    private final CountingEventBus eventBus;
    @NotNull
    private final CssLayout rootLayout;

    /**
     * Limits how many user properties are rendered. It is read once from configuration in the
     * constructor.
     */
    private final int maxPropertiesVisible;

    /**
     * Stays null until the asynchronous load succeeds with a non-null result. It must be set
     * before buildSections runs, because every section builder reads it.
     */
    @Nullable
    private TelmeLin message;
    /**
     * Holds the decoded topic from the fragment, or the empty string when decoding fails.
     * addHeading and the paging code use it, while the General column shows the message's own
     * topic instead.
     */
    @Nullable
    private String topic;

    @Nullable
    private VerticalLayout contentLayout;
    @Nullable
    private VerticalLayout loadingLayout;
    @Nullable
    private HorizontalLayout headingLayout;
    @Nullable
    private UI ui;
    /**
     * Replaced by updateNextLink every time the neighbours are computed. onViewEvent finds its
     * current position in headingLayout before it swaps in a new component.
     */
    @Nullable
    private Component nextLink;
    @Nullable
    private Component prevLink;

    /**
     * Creates only the root layout here. Everything else waits for buildView, and the user
     * property cap is read from configuration this one time.
     */
    @Inject
    TelmeLinDetailView(
            final @NotNull HeaderBar headerBar,
            final @NotNull ViewContentLoader loadGroup,
            final @ControlCenterFrontendExecutor @NotNull ListeningExecutorService executor8,
            final @NotNull ControlCenterService userContext,
            final @NotNull ConfigReader configReader,
            final @NotNull ClientRepository<EntryRecord> queryService,
            final @NotNull TelmeLinStore2 messageLoader,
            final @NotNull DetailViewUtils componentFactory,
            final @NotNull CountingEventBus eventBus) {

        super(headerBar, loadGroup, executor8);

        this.executor8 = executor8;
        this.userContext = userContext;
        this.componentFactory = componentFactory;
        this.eventBus = eventBus;
        this.queryService = queryService;
        this.messageLoader = messageLoader;
        this.rootLayout = createRootLayout();
        this.maxPropertiesVisible = configReader.getInt("control-center.max-user-properties-visible.count");
    }

    /**
     * Returns a future that completes with rootLayout once the page content exists. It also
     * completes with rootLayout after a redirect to the error view or a version error. It fails if
     * the message load fails or if any step throws, so the caller always receives an outcome.
     */
    @Override
    @NotNull
    public ListenableFuture<Component> buildView() {
        final SettableFuture<Component> result = SettableFuture.create();
        executor8.execute(() -> {
            try {

                rootLayout.setId(viewId);

                // The UI is captured once and shared with the component factory and the later
                // callbacks. If the view is not attached, requireNonNull below throws, and the
                // catch block turns that into a failed future.
                ui = this.getUI();
                componentFactory.setUi(ui);

                // Registration comes before any content exists, so onViewEvent can run early. That
                // is why it checks headingLayout and the links for null.
                eventBus.register(this);


                // Without the retained message permission the view sends the user to the "Error"
                // view. The session is locked because this code runs on the executor and not on a
                // request thread, and the future is still completed so the caller does not wait
                // forever.
                if (!PermissionChecks.canViewRetainedMessages(userContext, getUsername(Objects.requireNonNull(ui)))) {
                    final VaadinSession session = ui.getSession();
                    session.lock();
                    try {
                        ui.getNavigator().navigateTo("Error");
                        result.set(rootLayout);
                    } finally {
                        session.unlock();
                    }
                    return;
                }

                // contentLayout exists only once the permission check has passed. This is why
                // showVersionError uses a precondition on it and the section builders return early
                // when it is null.
                contentLayout = new StyledVerticalLayout();
                contentLayout.setSizeFull();
                contentLayout.setMargin(true);
                contentLayout.setSpacing(false);
                contentLayout.setStyleName("hmq-content");
                contentLayout.setId("hmq-content");

                // The topic is decoded before the load starts because getAsync needs it. A
                // fragment that cannot be decoded gives "", and that value is passed to the loader
                // as it is.
                topic = readTopicFromFragment();
                rootLayout.addComponent(contentLayout);

                final ListenableFuture<TelmeLin> messageFuture = messageLoader.getAsync(topic);
                // The callback runs on executor8. Its result either fills the sections or, when it
                // is null, replaces the content with the version error.
                Futures.addCallback(messageFuture, new FutureCallback<TelmeLin>() {
                    @Override
                    public void onSuccess(final @Nullable TelmeLin newMessage) {
                        // no message means not every cluster node supports this feature
                        if (newMessage == null) {
                            showVersionError();
                            result.set(rootLayout);
                            return;
                        }
                        // The field is assigned first because buildSections and all the column
                        // builders read message and not a parameter.
                        message = newMessage;
                        buildSections();
                        result.set(rootLayout);
                    }

                    @Override
                    public void onFailure(final @NotNull Throwable throwable) {
                        // A failed load is passed to the view's future unchanged, and no content
                        // is built.
                        result.setException(throwable);
                    }
                }, executor8);
            } catch (final Exception e) {
                result.setException(e);
            }
        });
        return result;
    }

    @Override
    public void detach() {
        eventBus.unregister(this);
        super.detach();
    }

    /**
     * Replaces whatever is in contentLayout with a centred notice, a link back to the Dashboard
     * and a logo. It does nothing when the UI or its session is missing, and it locks the session
     * because the load callback that calls it runs on the executor.
     */
    public void showVersionError() {

        if (ui == null) {
            return;
        }
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }

        session.lock();
        try {

            Preconditions.checkNotNull(contentLayout);
            // Existing components are cleared and the style is reset before the error style is
            // added, so the notice is the only content and takes the error look.
            contentLayout.removeAllComponents();
            contentLayout.setSpacing(true);
            contentLayout.setStyleName("hmq-content");
            contentLayout.addStyleName("hmq-content-error");
            final Label versionLabel = new Label("<b>This feature is not available until every node in the cluster has" +
                    " the minimum version of " + minimumVersion + ".</b>", ContentMode.HTML);
            versionLabel.setSizeUndefined();
            final Label returnLabel =
                    new Label("Click <b><a href='#!Dashboard'>here</a></b> to return to Dashboard.", ContentMode.HTML);
            returnLabel.setSizeUndefined();

            final Image logoImage = new Image();
            logoImage.setSource(ImageResources.logoBlack);

            contentLayout.addComponents(versionLabel, returnLabel, logoImage);

            contentLayout.setComponentAlignment(versionLabel, Alignment.MIDDLE_CENTER);
            contentLayout.setComponentAlignment(returnLabel, Alignment.MIDDLE_CENTER);
            contentLayout.setComponentAlignment(logoImage, Alignment.MIDDLE_CENTER);
            loadingLayout.setVisible(false);

        } finally {
            session.unlock();
        }
    }

    /**
     * Skips the first viewId.length() + 2 characters of the fragment, Base64url-decodes the rest
     * and reads the bytes as UTF-8. Any exception yields "", for example a missing fragment, a
     * fragment shorter than the prefix, or invalid Base64.
     */
    @NotNull
    private String readTopicFromFragment() {
        try {
            final byte[] decodedTopic = BaseEncoding.base64Url().decode(Objects.requireNonNull(ui).getPage().getUriFragment().substring(viewId.length() + 2));
            return new String(decodedTopic, Charsets.UTF_8);
        } catch (final Exception e) {
            return "";
        }
    }

    @Override
    @Nullable
    public VerticalLayout getOrCreateLoadingLayout() {
        return loadingLayout;
    }

    @Override
    @NotNull
    public VerticalLayout createLoadingLayout() {
        loadingLayout = new StyledVerticalLayout();
        loadingLayout.setSpacing(true);
        loadingLayout.setMargin(true);
        loadingLayout.setId("hmq-loading");
        loadingLayout.setStyleName("hmq-loading");
        loadingLayout.setVisible(true);

        final ProgressBar progress = new ProgressBar();
        progress.setStyleName("hmq-loading-progress");
        progress.setEnabled(false);
        progress.setIndeterminate(true);
        final HorizontalLayout top = new StyledHorizontalLayout();
        top.setStyleName("hmq-loading-refresh-info");
        top.addComponent(new Label("Loading Retained Message Detail...."));
        final Label space = new Label(
                "Depending on the number of available retained messages this can take a few minutes.");
        space.setStyleName("hmq-loading-take-time-info");
        loadingLayout.addComponents(progress, top, space);
        return loadingLayout;
    }

    /**
     * The order fixes both the layout and a dependency. addHeading sets headingLayout, which
     * addPagingButtons needs. The message columns and the user properties are then added below the
     * heading.
     */
    private void buildSections() {
        addHeading();
        addMessageInfo();
        addUserProperties();
    }


    /**
     * Adds the user property section. Nothing is added for an empty message or for a user without
     * the permission, but a heading and an "No user properties available" label appear when the
     * message has no properties.
     */
    private void addUserProperties() {

        if (contentLayout == null || ui == null) {
            return;
        }

        // buildSections runs only after message is set, so requireNonNull does not throw on this
        // path. An empty message adds nothing here, because addMessageInfo has already shown the
        // notice for it.
        if (Objects.requireNonNull(message).isEmpty()) {
            return;
        }

        final String username = getUsername(ui);
        if (!PermissionChecks.canSeeUserProperties(userContext, username)) {
            return;
        }

        final HorizontalLayout headingLayout = new StyledHorizontalLayout();
        headingLayout.setStyleName("hmq-sub-title");
        final Label headingLabel = new Label("User Properties");
        final HelpButton helpButton = componentFactory.buildUserPropertiesHelp();
        headingLayout.addComponents(headingLabel, helpButton);
        contentLayout.addComponents(headingLayout, new Divider());
        final UserProperties2 userProperties = message.getUserProperties();
        if (userProperties == null || userProperties.asList().size() == 0) {
            final Label noDataLabel = new Label("No user properties available");
            noDataLabel.setStyleName("hmq-nothing-available");
            contentLayout.addComponent(noDataLabel);
            return;
        }

        // Adds an empty horizontal layout between the divider and the property grid as a spacer.
        contentLayout.addComponent(new HorizontalLayout());
        final ImmutableList<UserProperty> properties = userProperties.asList();

        final VerticalLayout verticalLayout = new StyledVerticalLayout();

        // allowedSize records whether the current row has already been added to the grid. hasData
        // records that the cap cut the list short, which triggers the notice below the grid.
        boolean allowedSize = false;
        boolean hasData = false;

        HorizontalLayout horizontalLayout = new StyledHorizontalLayout();
        horizontalLayout.setSizeFull();

        // Lays out the properties in rows of four. With 6 properties and a cap of 10, index 0
        // starts a row, index 3 completes it and adds it, and index 4 starts a second row. That
        // row holds two entries when the loop ends and is added after the loop. The row created
        // before the loop is always replaced at index 0.
        for (int i = 0; i < properties.size(); i++) {
            if (i % propertiesPerRow == 0) {
                horizontalLayout = new StyledHorizontalLayout();
                horizontalLayout.setSizeFull();
                allowedSize = false;
            }
            final UserProperty next = properties.get(i);
            final VerticalLayout propertyLayout = new StyledVerticalLayout();
            // A property with a null name or value is shown as "Not Present" instead of failing.
            final String key = Objects.requireNonNullElse(next.getName(), "Not Present");
            PopupWindow keyPopup = null;
            // Text longer than 20 characters is abbreviated to 20 (17 characters plus "...") and
            // gets a "(show more)" popup with the full text. Shorter text has no popup, so null is
            // passed.
            if (key.length() > 20) {
                keyPopup = componentFactory.createTextPopup("Property Name", key);
            }
            final Component keyComponent =
                    componentFactory.createValueComponent(key.length() > 20, "(show more)", StringUtils.abbreviate(key, 20), keyPopup, null, "hmq-key");
            final String value = Objects.requireNonNullElse(next.getValue(), "Not Present");
            PopupWindow valuePopup = null;
            if (value.length() > 20) {
                valuePopup = componentFactory.createTextPopup("Property Value", value);
            }
            final Component valueComponent =
                    componentFactory.createValueComponent(value.length() > 20, "(show more)", StringUtils.abbreviate(value, 20), valuePopup, null, "hmq-value");

            propertyLayout.addComponents(keyComponent, valueComponent);
            horizontalLayout.addComponent(propertyLayout);
            if (i % propertiesPerRow == propertiesPerRow - 1) {
                verticalLayout.addComponent(horizontalLayout);
                allowedSize = true;
            }
            // Stops after maxPropertiesVisible entries, but only when there are more than that.
            // With a cap of 10 and 13 properties the loop breaks at index 9: rows 0–3 and 4–7 are
            // already added, and the row with indices 8–9 is added after the loop. A cap of zero
            // or less never matches, so every property is shown.
            if (i == maxPropertiesVisible - 1 && properties.size() > maxPropertiesVisible) {
                hasData = true;
                break;
            }
        }
        // A row that was not completed inside the loop is added here. Its width is 25 percent per
        // entry, so two entries take 50 percent and keep the same column width as the full rows
        // above.
        if (!allowedSize) {
            horizontalLayout.setWidth(25f * horizontalLayout.getComponentCount(), Sizeable.Unit.PERCENTAGE);
            verticalLayout.addComponent(horizontalLayout);
        }
        if (hasData) {
            // The key cell "..." and the notice give the real total and the cap, for example "13
            // user properties available, only the first 10 are shown here."
            final KeyLabel keyLabel = new KeyLabel("...");
            final ValueLabel valueLabel = new ValueLabel(properties.size() + " user properties available, only the first " + maxPropertiesVisible + " are shown here.");
            verticalLayout.addComponents(keyLabel, valueLabel);
        }
        contentLayout.addComponent(verticalLayout);
    }

    /**
     * Builds the heading row and stores it in the headingLayout field. The components come in this
     * order: topic info, then Next and Prev from addPagingButtons, then Refresh. onViewEvent later
     * relies on those positions.
     */
    private void addHeading() {

        if (contentLayout == null) {
            return;
        }
        headingLayout = new StyledHorizontalLayout();
        headingLayout.setSizeFull();
        headingLayout.setSpacing(false);
        headingLayout.setMargin(false);
        headingLayout.setStyleName("hmq-retained-detail-heading");

        final VerticalLayout headingInfoLayout = new StyledVerticalLayout();
        headingInfoLayout.setSizeUndefined();
        headingInfoLayout.setSpacing(false);
        headingInfoLayout.setMargin(false);
        headingInfoLayout.setStyleName("hmq-retained-detail-heading-info");

        // When the fragment could not be decoded the topic is empty, and the heading has no topic
        // label. The topic is abbreviated to 70 characters.
        if (topic != null && !topic.isEmpty()) {
            final KeyLabel topicKeyLabel = new KeyLabel("Topic");
            final Label topicValueLabel = new Label(StringUtils.abbreviate(topic, 70));
            topicValueLabel.setStyleName("hmq-client-header-top-info");
            headingInfoLayout.addComponents(topicKeyLabel, topicValueLabel);
        }
        headingLayout.addComponent(headingInfoLayout);
        addPagingButtons();
        final Button refreshButton = createRefreshButton();
        headingLayout.addComponent(refreshButton);
        contentLayout.addComponent(headingLayout);
    }

    /**
     * Adds the "Message Information" section. An empty message gets a notice, and any other
     * message gets four columns side by side: General, Expiry, Message Metadata and Payload
     * Metadata.
     */
    private void addMessageInfo() {

        if (contentLayout == null || ui == null || message == null) {
            return;
        }
        final Label topLabel = new Label("Message Information");
        topLabel.addStyleName("hmq-sub-title");
        final Divider divider = new Divider();
        contentLayout.addComponents(topLabel, divider);

        if (message.isEmpty()) {
            final Label noDataLabel = new Label("No retained message available for this topic");
            noDataLabel.setStyleName("hmq-value");
            contentLayout.addComponents(new StyledHorizontalLayout(), noDataLabel);
            return;
        }

        final String username = getUsername(ui);
        final VerticalLayout generalInfo = createGeneralInfo(username);

        final VerticalLayout expiryInfo = createExpiryInfo();

        final VerticalLayout messageMetadataInfo = createMessageMetadata();

        final VerticalLayout payloadMetadataLayout = createPayloadMetadata();

        final HorizontalLayout horizontalLayout = new StyledHorizontalLayout();
        horizontalLayout.setSizeFull();
        horizontalLayout.setSpacing(true);
        horizontalLayout.setMargin(false);
        horizontalLayout.addComponents(generalInfo, expiryInfo, messageMetadataInfo, payloadMetadataLayout);
        contentLayout.addComponent(horizontalLayout);
    }

    /**
     * The column is shown only when the content type or the payload format indicator is set. When
     * only one of them is set, the other is shown as "Not Present".
     */
    private VerticalLayout createPayloadMetadata() {

        VerticalLayout payloadMetadataLayout = new StyledVerticalLayout();
        if (message == null) {
            return payloadMetadataLayout;
        }
        final HorizontalLayout headingLayout = new StyledHorizontalLayout();
        headingLayout.setStyleName("hmq-info-heading");
        final Label headingLabel1 = new Label("Payload Metadata");
        final HelpButton helpButton = componentFactory.buildPayloadMetadataHelp();
        headingLayout.addComponents(headingLabel1, helpButton);
        payloadMetadataLayout.addComponent(headingLayout);

        if (message.getContentType() == null && (message.getPayloadFormatIndicator() == null)) {
            final Label noDataLabel = new Label("No payload metadata available");
            noDataLabel.setStyleName("hmq-nothing-available");
            payloadMetadataLayout.addComponent(noDataLabel);
            return payloadMetadataLayout;
        }
        final KeyLabel contentTypeKeyLabel = new KeyLabel("Content Type");
        final KeyLabel payloadFormatIndicatorKeyLabel = new KeyLabel("Payload Format Indicator");
        final String contentType = Objects.requireNonNullElse(message.getContentType(), "Not Present");
        // The popup is always created, but createLabelWithOptionalLink is told to show a link to
        // it only when the content type is longer than 20 characters.
        final PopupWindow contentTypePopup = componentFactory.createTextPopup("Content Type", contentType);
        final Component contentTypeValueLabel =
                componentFactory.createLabelWithOptionalLink(contentType.length() > 20, "(show more)", StringUtils.abbreviate(contentType, 20), contentTypePopup);
        final PayloadFormatIndicator payloadFormatIndicator = message.getPayloadFormatIndicator();
        // The indicator is shown as its code, then " - ", then its enum constant name.
        final String formattedPayloadFormatIndicator = payloadFormatIndicator != null ?
                payloadFormatIndicator.getCode() + " - " + payloadFormatIndicator.name() :
                "Not Present";
        final ValueLabel payloadFormatIndicatorValueLabel = new ValueLabel(formattedPayloadFormatIndicator);
        payloadMetadataLayout.addComponents(contentTypeKeyLabel, contentTypeValueLabel, payloadFormatIndicatorKeyLabel, payloadFormatIndicatorValueLabel);
        return payloadMetadataLayout;
    }

    /**
     * Builds the metadata column for the response topic and the correlation data. It shows a
     * notice when both are absent. Correlation data is shown as its formatted size, with a "(show
     * data)" link only when it is not empty, and the text passed with that link names the topic
     * from the fragment.
     */
    private VerticalLayout createMessageMetadata() {

        final VerticalLayout messageMetadataLayout = new StyledVerticalLayout();
        if (message == null) {
            return messageMetadataLayout;
        }
        final HorizontalLayout headingLayout = new StyledHorizontalLayout();
        headingLayout.setStyleName("hmq-info-heading");
        final Label headingLabel1 = new Label("Message Metadata");
        final HelpButton helpButton = componentFactory.buildMessageMetadataHelp();
        headingLayout.addComponents(headingLabel1, helpButton);

        if (message.getResponseTopic() == null && message.getCorrelationData() == null) {
            final Label noDataLabel = new Label("No message metadata available");
            noDataLabel.setStyleName("hmq-nothing-available");
            messageMetadataLayout.addComponents(headingLayout, noDataLabel);
            return messageMetadataLayout;
        }
        final KeyLabel responseTopicKeyLabel = new KeyLabel("Response Topic");
        final KeyLabel correlationDataKeyLabel = new KeyLabel("Correlation Data");
        final String responseTopic = Objects.requireNonNullElse(message.getResponseTopic(), "Not Present");
        final PopupWindow responseTopicPopUp = componentFactory.createTextPopup("Response Topic", responseTopic);
        final Component responseTopicValueLabel = componentFactory.createLabelWithOptionalLink(responseTopic.length() > 20, "(show more)", StringUtils.abbreviate(responseTopic, 20), responseTopicPopUp);
        // Null correlation data becomes an empty array. This gives "Not Present" as the size and
        // disables the link, while the bytes popup still has something to show.
        final byte[] correlationData = Objects.requireNonNullElse(message.getCorrelationData(), new byte[0]);
        final String correlationSize = correlationData.length > 0 ? UiUtils.formatBytes(correlationData.length) : "Not Present";
        final PopupWindow correlationDataPopup = componentFactory.createBytesPopup("Correlation Data", correlationData);
        final Component correlationDataValueLabel =
                componentFactory.createLinkedValueComponent(correlationData.length > 0, "(show data)", correlationSize, correlationDataPopup, "Inspected retained message correlation data for topic \"" + topic + "\"");
        messageMetadataLayout.addComponents(headingLayout, responseTopicKeyLabel, responseTopicValueLabel, correlationDataKeyLabel, correlationDataValueLabel);
        return messageMetadataLayout;
    }

    /**
     * Shows the creation time, the expiry interval and the remaining lifetime in seconds. The
     * timestamp is treated as epoch milliseconds, because it is subtracted from
     * System.currentTimeMillis().
     */
    @NotNull
    private VerticalLayout createExpiryInfo() {
        final VerticalLayout expiryInfoLayout = new StyledVerticalLayout();
        if (message == null) {
            return expiryInfoLayout;
        }
        final HorizontalLayout headingLayout = new StyledHorizontalLayout();
        headingLayout.setStyleName("hmq-info-heading");
        final Label headingLabel = new Label("Expiry");
        final HelpButton helpButton = componentFactory.buildExpiryHelp();
        headingLayout.addComponents(headingLabel, helpButton);

        final KeyLabel creationDate = new KeyLabel("Creation Date");
        final KeyLabel expiryKeyLabel = new KeyLabel("Message Expiry");
        final KeyLabel remainingTimeKeyLabel = new KeyLabel("Remaining Time");

        final ValueLabel creationDateValueLabel = new ValueLabel(UiUtils.formatDateTime(message.getTimestamp()));

        final ValueLabel expiryValueLabel = new ValueLabel(componentFactory.getNumberFormat().format(message.getMessageExpiryInterval()) + " Seconds");
        // The remaining time is the interval minus the whole seconds elapsed, and integer division
        // drops the partial second. For example, an interval of 3600 with a timestamp 1000500 ms
        // old gives 3600 - 1000 = 2600. After expiry the result is negative and is shown as it is.
        final long remainingTimeInSeconds = message.getMessageExpiryInterval() - (System.currentTimeMillis() - message.getTimestamp()) / 1000;
        final ValueLabel remainingTime = new ValueLabel(componentFactory.getNumberFormat().format(remainingTimeInSeconds) + " Seconds");

        expiryInfoLayout.addComponent(headingLayout);
        expiryInfoLayout.addComponents(creationDate, creationDateValueLabel, expiryKeyLabel, expiryValueLabel, remainingTimeKeyLabel, remainingTime);

        return expiryInfoLayout;
    }

    /**
     * Builds the General column from the loaded message. It uses the message's own topic and not
     * the decoded fragment, and adds the QoS level, the payload size and a "Show Payload" button.
     */
    private VerticalLayout createGeneralInfo(final @NotNull String username) {
        final VerticalLayout generalInfoLayout = new StyledVerticalLayout();

        if (message == null) {
            return generalInfoLayout;
        }
        final HorizontalLayout headingLayout = new StyledHorizontalLayout();
        headingLayout.setStyleName("hmq-info-heading");
        final Label headingLabel = new Label("General");
        final HelpButton helpButton = componentFactory.buildGeneralHelp();
        headingLayout.addComponents(headingLabel, helpButton);
        generalInfoLayout.addComponent(headingLayout);
        final KeyLabel topicKeyLabel = new KeyLabel("Topic");
        final KeyLabel qosKeyLabel = new KeyLabel("QoS");
        final KeyLabel payloadSizeKeyLabel = new KeyLabel("Payload Size");
        final String topicValue = message.getTopic();
        final PopupWindow topicPopup = componentFactory.createTextPopup("Topic", topicValue);

        final Component topicValueLabel;

        topicValueLabel = componentFactory.createLabelWithOptionalLink(topicValue.length() > 20, "(show more)", StringUtils.abbreviate(topicValue, 20), topicPopup);

        final ValueLabel qosValueLabel;

        qosValueLabel = new ValueLabel(DetailViewUtils.QosLevel.fromMqttQos(message.getQos()).toString());

        final ValueLabel payloadSizeValueLabel = new ValueLabel(UiUtils.formatBytes(message.getPayload().length));

        final byte[] payload = Objects.requireNonNullElse(message.getPayload(), new byte[0]);
        final PopupWindow payloadPopup = componentFactory.createBytesPopup("Payload", payload);
        final Button payloadButton = new Button("Show Payload");
        payloadButton.setIcon(FontAwesome.SEARCH_PLUS);
        payloadButton.setStyleName("hmq-content-button");
        payloadButton.addStyleName("hmq-show-payload-button");
        // A click records an audit entry naming the topic before it opens the payload popup. It
        // does nothing once the view's UI reference is null.
        payloadButton.addClickListener(event -> {
            // The field is copied to a local so that the null check and the use see the same
            // value.
            final UI ui2 = ui;
            if (ui2 != null) {
                AuditLog.logUiEvent(ui2, "Inspected retained message payload for topic \"" + topicValue + "\"");
                payloadPopup.show();
            }
        });

        // The button is always built, but users without payload permission cannot see it.
        payloadButton.setVisible(PermissionChecks.canSeePayload(userContext, username));

        generalInfoLayout.addComponents(topicKeyLabel, topicValueLabel, qosKeyLabel, qosValueLabel, payloadSizeKeyLabel, payloadSizeValueLabel, payloadButton);

        return generalInfoLayout;
    }


    /**
     * Adds Next and Prev links to the heading row. The sort field, sort direction and filters are
     * read from session attributes under the lock. getNeighbours is then called with them outside
     * the lock, and the key of its pair becomes the previous topic while the value becomes the
     * next topic.
     */
    private void addPagingButtons() {

        if (ui == null) {
            return;
        }
        final VaadinSession session = ui.getSession();
        if (headingLayout == null || session == null || topic == null) {
            return;
        }


        // This runs on the view's executor, so the table state is read under the session lock.
        final Object filterAttribute;
        final String currentSortField;
        final SortDirection currentSortDirection;
        session.lock();
        try {
            filterAttribute = session.getAttribute("retained-filters");
            currentSortField = (String) session.getAttribute("retained-sortfield");
            currentSortDirection = (SortDirection) session.getAttribute("retained-sortDirection");
        } finally {
            session.unlock();
        }
        final Map currentActiveFilters;
        // A filter attribute that is missing or is not a Map is treated as an empty filter map.
        if (filterAttribute instanceof Map) {
            currentActiveFilters = (Map) filterAttribute;
        } else {
            currentActiveFilters = new HashMap<>();
        }


        // determine default page links
        final KeyValuePair<String, String> defaultPage = queryService.getNeighbours(topic, currentSortField, currentSortDirection, currentActiveFilters);
        // Both update methods assign the nextLink and prevLink fields, and the fields are added to
        // the heading below.
        updateNextLink(defaultPage);
        updatePrevLink(defaultPage);

        // Next goes in before Prev, right after the topic info and before the Refresh button that
        // addHeading appends next.
        headingLayout.addComponent(nextLink);
        headingLayout.addComponent(prevLink);
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onViewEvent(final @NotNull TableName event) {

        if (!event.getTableName().equals("retained")) {
            return;
        }

        final UI ui = this.ui;
        if (ui == null) {
            return;
        }

        final VaadinSession session = ui.getSession();
        if (topic == null || session == null || nextLink == null || prevLink == null || headingLayout == null) {
            return;
        }

        // The lock is held while the session's attributes are read and heading components are
        // swapped. push() then sends the change to the browser, since this handler is driven by
        // the event bus rather than by a browser request.
        session.lock();
        try {
            final Object filterObject = session.getAttribute("retained-filters");
            final Map currentActiveFilters;
            if (filterObject instanceof Map) {
                currentActiveFilters = (Map) filterObject;
            } else {
                currentActiveFilters = new HashMap<>();
            }

            final String currentSortField = (String) session.getAttribute("retained-sortfield");
            final SortDirection currentSortDirection = (SortDirection) session.getAttribute("retained-sortDirection");

            // The indices are taken before anything is removed. With the heading [info, Next,
            // Prev, Refresh] they are 1 and 2. After both are removed the row is [info, Refresh].
            // Inserting Next at 1 and then Prev at 2 restores [info, Next, Prev, Refresh], which
            // works because the lower index is filled first.
            final int prevPos = headingLayout.getComponentIndex(prevLink);
            final int nextPos = headingLayout.getComponentIndex(nextLink);
            headingLayout.removeComponent(prevLink);
            headingLayout.removeComponent(nextLink);

            final KeyValuePair<String, String> defaultPage = queryService.getNeighbours(topic, currentSortField, currentSortDirection, currentActiveFilters);
            updateNextLink(defaultPage);
            updatePrevLink(defaultPage);
            headingLayout.addComponent(nextLink, nextPos);
            headingLayout.addComponent(prevLink, prevPos);
            ui.push();
        } finally {
            session.unlock();
        }
    }

    /**
     * A non-null value, the next topic, becomes a navigable link. A null value becomes an empty,
     * disabled Link. Both kinds get the same caption, icon and styles, so the button keeps its
     * place and look.
     */
    private void updateNextLink(final @NotNull KeyValuePair<String, String> newLinks) {
        if (newLinks.getValue() != null) {
            nextLink = UiUtils.createTelmeLinLink(true, newLinks.getValue(), 10, false);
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
     * Works like updateNextLink but uses the key of the pair, the previous topic, and builds a
     * "Prev" link with a left arrow.
     */
    private void updatePrevLink(final @NotNull KeyValuePair<String, String> newLinks) {
        if (newLinks.getKey() != null) {
            prevLink = UiUtils.createTelmeLinLink(true, newLinks.getKey(), 10, false);
        } else {
            prevLink = new Link();
            prevLink.setEnabled(false);
        }
        prevLink.setCaption("Prev");
        prevLink.setIcon(FontAwesome.ARROW_LEFT);
        prevLink.addStyleName("hmq-content-button");
        prevLink.addStyleName("hmq-client-detail-prev-button");
    }

    @NotNull
    private Button createRefreshButton() {
        final Button refreshButton = new Button(" Refresh Page");
        refreshButton.setIcon(FontAwesome.REFRESH);
        refreshButton.addStyleName("hmq-content-head-button");
        refreshButton.addStyleName("hmq-refresh-page-button");
        refreshButton.addClickListener(event -> ui.getPage().reload());
        return refreshButton;
    }


    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getTitleStyle() {
        return titleStyle;
    }

    @Override
    public String getViewId() {
        return viewId;
    }

    @Override
    public String getViewName() {
        return groupName;
    }

    /**
     * Returns contentLayout, which is null until buildView has passed the permission check.
     */
    @Override
    public VerticalLayout getViewLayout() {
        return contentLayout;
    }
}
