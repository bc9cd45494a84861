/*
 * Dashboard box that shows one of three states: a getting-started panel, an empty-state message
 * with a logo, or one row per dashboard event. The constructor builds the header, the
 * getting-started panel and the empty state once, then calls update. update picks the state from
 * the event list and a timestamp, and it can be called again with new data. The header, holding
 * the title label and the help button, stays at the top while the other parts are swapped. Entry
 * rows are kept in entryRows so the next update can remove them.
 */
package app.dashboard2;

import app.core.UiUtils;
import app.ui.resources.ImageResources;
import app.ui.resources.UiConstants;
import app.widget.HelpButton;
import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import dashboard.metrics.DashboardEvent;
import dashboard.metrics.EventType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttentionLog extends VerticalLayout {

    /**
     * Shown when there is data but no events.
     */
    @NotNull private final VerticalLayout emptyStateLayout;
    @NotNull private final HorizontalLayout headerLayout;
    /**
     * Rows currently on screen, keyed by their event, so the next showEntries can remove exactly
     * those rows.
     */
    @NotNull private final Map<DashboardEvent, HorizontalLayout> entryRows;
    @NotNull private final ThemeResource logoResource;
    @NotNull private final UI ui;

    /**
     * Its text also records the current mode, "Notifications" or "Getting started", which update
     * checks.
     */
    private Label titleLabel;
    private VerticalLayout gettingStartedLayout;
    private HelpButton infoPanel;
    /**
     * Set by update before any rows are built; addEntry reads it for the search link.
     */
    private boolean searchEnabled;

    public AttentionLog(@NotNull final List<DashboardEvent> events,
                        final long timestamp,
                        @NotNull final UI ui,
                        final boolean searchEnabled) {

        this.ui = ui;
        this.emptyStateLayout = new StyledVerticalLayout();
        this.headerLayout = new StyledHorizontalLayout();
        this.entryRows = new HashMap<>();
        this.logoResource = ImageResources.logoBlack;

        init(events, timestamp, searchEnabled);
    }

    private void init(@NotNull final List<DashboardEvent> events,
                      final long timestamp,
                      final boolean searchEnabled) {

        setStyleName("hmq-dashboard-attention-log");
        setMargin(true);

        // Order matters. buildHeader creates titleLabel and infoPanel, which update and the show
        // methods use. The getting-started panel must exist before update shows or removes it.
        buildHeader();
        buildGettingStarted();
        buildEmptyState();
        update(events, timestamp, searchEnabled);
    }

    /**
     * Timestamp 0 with no events means there is no data yet. The getting-started panel is then
     * shown only when switching away from "Notifications", so repeated calls in that state change
     * nothing. Any other input sets the title to "Notifications" and shows rows, or the empty
     * state when the list is empty. For example, a first call with 0 and an empty list shows
     * getting started. A later call with a positive timestamp and an empty list shows the empty
     * state. A call with 0 and one event shows one row.
     */
    public void update(@NotNull final List<DashboardEvent> events,
                       final long timestamp,
                       final boolean searchEnabled) {

        this.searchEnabled = searchEnabled;

        if (timestamp == 0 && events.isEmpty()) {

            if (titleLabel.getValue().equals("Notifications")) {

                showGettingStarted();
            }
        } else {

            titleLabel.setValue("Notifications");

            if (!events.isEmpty()) {

                showEntries(events);
            } else {

                showNoEntries();
            }
        }
    }

    /**
     * Rebuilds from nothing: removing every child also drops any entry rows and the
     * getting-started panel, leaving only the header and the empty state.
     */
    private void showNoEntries() {

        removeAllComponents();
        addComponent(headerLayout);
        infoPanel.setVisible(true);
        addComponent(emptyStateLayout);
    }

    /**
     * The help button is hidden only in this mode; the other two modes make it visible again.
     */
    private void showGettingStarted() {

        removeAllComponents();
        titleLabel.setValue("Getting started");
        infoPanel.setVisible(false);
        addComponent(headerLayout);
        addComponent(gettingStartedLayout);
    }

    /**
     * Unlike the other modes, this keeps the header in place and removes only parts that may be
     * present. The parent checks limit removal to current children. Old rows are removed and
     * forgotten before the new list is appended, so rows follow the list order below the header.
     */
    private void showEntries(@NotNull final List<DashboardEvent> events) {

        infoPanel.setVisible(true);

        if (emptyStateLayout.getParent() == this) {
            removeComponent(emptyStateLayout);
        }
        if (gettingStartedLayout.getParent() == this) {
            removeComponent(gettingStartedLayout);
        }
        for (final HorizontalLayout entryLayout : entryRows.values()) {
            removeComponent(entryLayout);
        }
        entryRows.clear();
        for (final DashboardEvent e : events) {
            addEntry(e);
        }
    }

    /**
     * Each row gets the entry style plus the event level's name in lower case as a second style
     * name. The left cell holds the exact timestamp and the message, which is rendered as HTML.
     */
    private void addEntry(@NotNull final DashboardEvent anEvent) {

        final HorizontalLayout entryLayout = new StyledHorizontalLayout();
        entryLayout.setSizeFull();
        entryLayout.setStyleName("hmq-dashboard-attention-log-entry");
        entryLayout.addStyleName(anEvent.getLevel().toString().toLowerCase());

        final VerticalLayout leftLayout = new StyledVerticalLayout();
        final Label timeLabel =
                new Label(UiUtils.formatExact(
                        anEvent.getTimestamp(),
                        UiConstants.slashDateTimeMillisFormatter));
        final Label messageLabel = new Label(anEvent.getMessage(), ContentMode.HTML);
        timeLabel.setStyleName("hmq-key");
        messageLabel.setStyleName("hmq-value");
        leftLayout.addComponents(timeLabel, messageLabel);
        leftLayout.setStyleName("hmq-dashboard-attention-log-table-cell");

        // The link is always added but stays hidden unless the event type is DROPPED_MESSAGES and
        // search is enabled. In that case it points at the URI fragment #!DroppedMessages.
        final Link rightLink = new Link();
        if (anEvent.getType().equals(EventType.DROPPED_MESSAGES) && searchEnabled) {

            rightLink.setIcon(FontAwesome.SEARCH);
            rightLink.setStyleName("hmq-dashboard-attention-log-table-cell");

            rightLink.setResource(new ExternalResource("#!DroppedMessages"));
        } else {

            rightLink.setVisible(false);
        }

        entryLayout.addComponents(leftLayout, rightLink);
        // Row width is split 90 to 10 between the text cell and the link cell.
        entryLayout.setExpandRatio(leftLayout, 0.9f);
        entryLayout.setExpandRatio(rightLink, 0.1f);
        // Recorded so the next showEntries removes this row.
        entryRows.put(anEvent, entryLayout);
        addComponent(entryLayout);
    }

    /**
     * After these calls the two labels sit inside emptyStateLayout, because Vaadin moves a
     * component to the parent it was most recently added to. The header and the empty state then
     * form the initial content, which update may replace straight away.
     */
    private void buildEmptyState() {

        final Label sleepingZzzLabel =
                new Label("At the moment there are no special events which may require your attention.");
        sleepingZzzLabel.setStyleName("hmq-value");
        sleepingZzzLabel.addStyleName("hmq-dashboard-at-the-moment");

        final Label sleepingKittenLabel = new Label();
        sleepingKittenLabel.setIcon(logoResource);
        sleepingKittenLabel.setStyleName("hmq-dashboard-attention-log-logo");

        addComponent(sleepingZzzLabel);
        addComponent(sleepingKittenLabel);

        emptyStateLayout.addComponents(sleepingZzzLabel, sleepingKittenLabel);

        addComponents(headerLayout, emptyStateLayout);
    }

    private void buildHeader() {

        titleLabel = new Label("Notifications");

        headerLayout.setStyleName("hmq-sub-title");
        headerLayout.addComponent(titleLabel);

        // createInfoPanel reads titleLabel's text for its caption, so titleLabel must be created
        // first; the help button is captioned "Notifications".
        final HelpButton attentionLogHelp = createInfoPanel();
        headerLayout.addComponent(attentionLogHelp);
    }

    private HelpButton createInfoPanel() {

        final String helpIntro =
                "This box will display notifications referring to the " +
                        "following events that might require special attention. ";

        final String helpMessageDropped =
                "<b>Message Dropped</b><br/>" +
                "Every kind of dropped message produces its own notification. " +
                        "These notifications contain a timestamp when the last message was dropped, " +
                        "the notification-message and a link to the dropped messages page, where you can " +
                        "get more information about the involved MQTT clients. " +
                        "Notifications for all kinds of dropped messages are displayed with a red label. " +
                        "This does not mean that every dropped message indicates unexpected behaviour. " +
                        "For example if a client has a full message queue, messages will be dropped as intended.";

        final String helpOldVersion =
                "<b>Older Version</b><br/>" +
                "When there are multiple different Brokerion versions used by the nodes of the cluster, a " +
                        "notification is shown. The timestamp shows when the notification was raised. This " +
                        "may happen during a rolling upgrade. The notification will be removed as soon " +
                        "as all cluster nodes are running with the same Brokerion version. While " +
                        "multiple Brokerion versions are run within the cluster, the Brokerion Control Center " +
                        "may show incomplete data and some features might be disabled until the rolling " +
                        "upgrade is finished. ";

        // Also stored in infoPanel so the mode switches can show or hide it.
        infoPanel = new HelpButton(titleLabel.getValue(), ui);
        infoPanel.addLines(
                helpIntro,
                helpMessageDropped,
                helpOldVersion);

        return infoPanel;
    }

    /**
     * Builds the getting-started panel without attaching it; showGettingStarted attaches it. The
     * top row splits 70 to 30 between the text with its links and the logo. The client tools label
     * and its two links follow below.
     */
    private void buildGettingStarted() {

        gettingStartedLayout = new StyledVerticalLayout();
        gettingStartedLayout.setStyleName("hmq-dashboard-attention-log-getting-started");

        final HorizontalLayout topLayout = new StyledHorizontalLayout();
        topLayout.setSizeFull();
        final VerticalLayout leftLayout = new StyledVerticalLayout();

        final Label sleepingKittenLabel = new Label();
        sleepingKittenLabel.setIcon(logoResource);
        sleepingKittenLabel.setStyleName("hmq-dashboard-attention-log-logo");

        final Label warumLabel =
                new Label("There are currently no clients connected to your broker.");

        final Label leeseMehrLabel =
                new Label("To learn more about Brokerion and MQTT you can take a look at");
        leeseMehrLabel.setStyleName("hmq-dashboard-attention-log-learn");
        final Link docLink =
                new Link("The Brokerion Documentation",
                        new ExternalResource("http://www.brokerion.example/docs/latest/"));
        final Link mqttEssentialsLink =
                new Link("The MQTT Essentials",
                        new ExternalResource("http://www.brokerion.example/blog/mqtt-essentials/"));
        final Link mqttSecurityLink =
                new Link( "The MQTT Security Fundamentals",
                        new ExternalResource("http://www.brokerion.example/mqtt-security-fundamentals/"));

        final Label mqttClientsLabel =
                new Label("For a list of client tools or client libraries " +
                        "to use with your broker you can browse");
        mqttClientsLabel.setStyleName("hmq-dashboard-attention-log-libraries");
        final Link toolboxLink =
                new Link( "The MQTT Toolbox",
                        new ExternalResource("http://www.brokerion.example/mqtt-toolbox"));
        final Link clientLibraryLink =
                new Link( "The MQTT Client Library Encyclopedia",
                        new ExternalResource("http://www.brokerion.example/mqtt-client-library-encyclopedia"));

        leftLayout.addComponents(
                warumLabel,
                leeseMehrLabel,
                docLink,
                mqttEssentialsLink,
                mqttSecurityLink);
        topLayout.addComponents(leftLayout, sleepingKittenLabel);
        topLayout.setExpandRatio(leftLayout, 0.7f);
        topLayout.setExpandRatio(sleepingKittenLabel, 0.3f);

        gettingStartedLayout.addComponents(
                topLayout,
                mqttClientsLabel,
                toolboxLink,
                clientLibraryLink);
    }
}
