/*
 * Shows dropped-message statistics in two stacked grids: one row per client ID above, one row per
 * shared subscription topic below. Each has a title bar, help button, prefix filter and sort
 * button in the header, and a totals footer. Each grid holds only key strings as items, and every
 * cell is computed at render time by looking that key up in clientStats or
 * sharedSubscriptionStats, so a map must be replaced before setItems is called. updateClientTable
 * and updateSharedTable reload a map from the BrabeVexMetricsView, filter its keys, sum the footer
 * totals and size the grid to its rows. A filter edit sets a flag so that its own update reuses
 * the loaded map instead of reloading it.
 */
package analytics;

import app.core.UiUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.ValueChangeMode;
import com.vaadin.shared.ui.grid.HeightMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.components.grid.HeaderRow;

import app.widget.Divider;
import app.widget.HelpButton;
import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;
import app.ui.resources.UiConstants;
import app.callback.RefreshTablesCallback;
import ui.cleardata.ClearDataPopUpListener;
import metrics.dropped.BrabeVexMetricsView;
import minetra.ClientMetrics;
import minetra.BrabeVexReason;
import minetra.GroupMetrics;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * Layout for dropped messages, which contains 2 separate tables. The upper table is a metrics table per client,
 * the lower table is a metrics table per shared subscription.
 */
public class BrabeVexTablesLayout extends StyledVerticalLayout {

    /**
     * Minimum gap between two handled Refresh Data clicks: with 1000 ms, clicks at 0, 400 and 1200
     * ms refresh only at 0 and 1200.
     */
    private static final long REFRESH_INTERVAL_MILLIS = 1000;

    // Buttons in title bars
    @Nullable @VisibleForTesting Button refreshButton;

    // Filters
    @Nullable @VisibleForTesting String clientIdFilterValue;
    /**
     * Assigned in createClientIdFilter, which the constructor reaches through initLayout and
     * initClientTable, so it is set once construction finishes.
     */
    private @Nullable @VisibleForTesting TextField clientIdFilterField;
    /**
     * Latest topic filter text; null or empty keeps every topic, otherwise filterSharedTopics
     * keeps topics whose "$share/"-prefixed form starts with it.
     */
    @Nullable @VisibleForTesting String topicFilterValue;
    /**
     * Assigned in createTopicFilter during construction, like the client ID field.
     */
    @Nullable @VisibleForTesting TextField topicFilterField;

    /**
     * Source of both metric maps and of the cluster refresh future; it is also handed to the
     * Delete Data listener.
     */
    private @NotNull final BrabeVexMetricsView dataProvider;
    /**
     * Its session is locked while the browser locale is read; it is also passed to the help
     * buttons, the delete listener and the refresh callback.
     */
    private @NotNull final UI ui;
    // Flags that skip reloading the data when only a filter changed
    private boolean clientFilterChanged = false;
    /**
     * Set by the topic field listener and cleared by loadSharedStats, so it spares only the one
     * update that the edit itself triggers.
     */
    private boolean topicFilterChanged = false;

    // Grid row heights
    private static final int ROW_HEIGHT = 21;
    /**
     * The header row holds the stacked sort button and filter field; this value also enters the
     * height formula in both update methods.
     */
    private static final int HEADER_ROW_HEIGHT = 62;

    /**
     * Locale-aware formatter for every count cell and footer total, created once in the
     * constructor.
     */
    private final NumberFormat numberFormat;
    /**
     * Passed unchanged to UiUtils.createClientLink for each client ID cell.
     */
    private final boolean clientIdLinks;
    /**
     * Passed unchanged to UiUtils.createSubscriptionLink for each topic cell.
     */
    private final boolean topicLinks;

    /**
     * Items are client ID strings; each column reads clientStats by that ID to get its value.
     */
    @VisibleForTesting Grid<String> clientTable;
    /**
     * Items are topic strings without the "$share/" prefix, which is added only for the link and
     * the filter match; columns read sharedSubscriptionStats.
     */
    @VisibleForTesting Grid<String> sharedSubscriptionTable;

    /**
     * Epoch milliseconds of the last accepted refresh click; 0 lets the first click through.
     */
    private long lastRefreshTime = 0;

    // The table data per client and per shared subscription topic
    @NotNull
    private Map<String, ClientMetrics> clientStats = new HashMap<>();
    /**
     * Keyed by topic; loadSharedStats replaces the whole map reference rather than updating
     * entries.
     */
    @NotNull
    private Map<String, GroupMetrics> sharedSubscriptionStats = new HashMap<>();

    /**
     * Assigns numberFormat before initLayout runs, because the cell renderers and footers built
     * from there read it.
     */
    public BrabeVexTablesLayout(final @NotNull BrabeVexMetricsView dataProvider,
                                      final UI ui,
                                      final boolean clientIdLinks,
                                      final boolean topicLinks) {

        this.dataProvider = dataProvider;
        this.ui = ui;
        // Counts are formatted with the browser's locale, so digit grouping follows the user's
        // settings.
        // Built on the view's executor, so the session's browser details are read under its lock.
        ui.getSession().lock();
        // Unlocking in finally keeps the session from staying locked if reading the page, browser
        // or locale throws.
        try {
            numberFormat = NumberFormat.getInstance(ui.getPage().getWebBrowser().getLocale());
        } finally {
            ui.getSession().unlock();
        }
        this.clientIdLinks = clientIdLinks;
        this.topicLinks = topicLinks;

        // Builds every component now, so both grids exist, empty and with hidden footers, before
        // any update method is called.
        initLayout();
    }

    private void initLayout() {
        /* **************************
                 Top Layout
           ************************** */
        // Title
        final VerticalLayout topLayout = new StyledVerticalLayout();
        topLayout.setMargin(true);
        topLayout.setSizeFull();

        final HorizontalLayout topTitleBar = createClientTitleBar();

        // Add Table
        initClientTable();

        // clientTable is assigned only inside initClientTable, so that call has to come before
        // this line.
        topLayout.addComponents(topTitleBar, new Divider(), clientTable);

        /* **************************
                Bottom Layout
           ************************** */
        final VerticalLayout bottomLayout = new StyledVerticalLayout();
        bottomLayout.setMargin(true);
        bottomLayout.setSizeFull();

        final HorizontalLayout bottomTitleBar = createSharedTitleBar();

        // Add Table
        initSharedTable();

        bottomLayout.addComponents(bottomTitleBar, new Divider(), sharedSubscriptionTable);

        // Sections are added in display order, with clients above shared subscriptions.
        addComponents(topLayout, bottomLayout);
    }

    /**
     * The client title bar carries the only Refresh Data and Delete Data buttons in this layout;
     * the shared title bar has just a title and a help button.
     */
    @NotNull
    private HorizontalLayout createClientTitleBar() {
        final HorizontalLayout titleBar = new StyledHorizontalLayout();
        titleBar.setStyleName("hmq-sub-title");
        titleBar.addStyleName("hmq-table-with-filter-title");

        final Label title = new Label("Clients with Dropped Messages");
        final HelpButton infoButton = createClientTableInfo();

        // Refresh button
        refreshButton = new Button("Refresh Data");
        refreshButton.setIcon(FontAwesome.REFRESH);
        refreshButton.setStyleName("hmq-clients-refresh-button");
        refreshButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final @NotNull Button.ClickEvent event) {
                // Ignore repeated clicks within the refresh interval
                if (System.currentTimeMillis() - lastRefreshTime < REFRESH_INTERVAL_MILLIS) {
                    return;
                }
                // The stamp is set only when a click is accepted, so the window counts from the
                // last handled click: clicks every 600 ms refresh at 0, 1200, 2400 and skip those
                // at 600 and 1800.
                lastRefreshTime = System.currentTimeMillis();
                // refreshData returns once the callback is registered; any later table change
                // comes from RefreshTablesCallback.
                refreshData();
            }
        });
        @Nullable final Button deleteButton = new Button("Delete Data");
        deleteButton.setIcon(FontAwesome.TRASH_O);
        deleteButton.setStyleName("hmq-clients-refresh-button");
        // The pop-up listener receives the data provider, this layout and the UI; the button
        // shares the refresh button's style name.
        deleteButton.addClickListener(new ClearDataPopUpListener(dataProvider, this, ui));

        titleBar.addComponents(title, infoButton, refreshButton, deleteButton);

        return titleBar;
    }

    @NotNull
    private HelpButton createClientTableInfo() {
        // The strings carry inline HTML tags and go to addLines in the order listed, with a lone
        // break string between the usage hints and the per-column notes.
        HelpButton clientTableInfoButton = new HelpButton("Clients with Dropped Messages", ui);

        final String clientTableInfo = "Shows all clients that dropped messages within the last 4 days. You can view data for a maximum of 100 clients per node.";
        final String clientTableInfoLine1 = "To view more information about a client, click the client ID.";
        final String clientTableInfoLine2 = "To permanently delete the dropped message data in the table, click <b>Clear Data</b>. Cleared data cannot be recovered.";
        final String clientTableInfoLine3 = "To update the client and group data that is shown in the table, click <b>Refresh Data</b>.";
        final String clientTableInfoLine4 = "To limit the table to specific client IDs, enter filter criteria in the client ID input field.";
        final String clientTableInfoLine5 = "To change the order in which the information in a column is sorted, click the name of the column.";
        final String clientTableInfoBR = "<br/>";
        final String clientTableInfoLine6 = "<font>First Dropped Message</font><br/>The date and time that the client dropped the first message.";
        final String clientTableInfoLine7 = "<font>Last Dropped Message</font><br/>The date and time that the client dropped the last message.";
        final String clientTableInfoLine8 = "<font>Client Message Queue Full</font><br/>Messages that are dropped when the client message queue is full.";
        final String clientTableInfoLine9 = "<font>QoS 0 Memory Exceeded</font><br/>Messages with Quality of Service level 0 that are dropped when the message queue memory limit for qos 0 messages is exceeded.";
        final String clientTableInfoLine10 = "<font>QoS 0 Channel Not Writable</font><br/>Messages with Quality of Service level 0 that are dropped when the buffer of the client socket is full.";
        final String clientTableInfoLine11 = "<font>Maximum Packet Size Exceeded</font><br/>Messages that are dropped when exceeding the maximum packet size.";
        final String clientTableInfoLine12 = "<font>Extension Prevented</font><br/>Messages that are dropped when any extension prevented delivery.";
        final String clientTableInfoLine13 = "<font>Internal Error</font><br/>Messages that are dropped due to internal errors.";

        clientTableInfoButton.addLines(
                clientTableInfo,
                clientTableInfoLine1,
                clientTableInfoLine2,
                clientTableInfoLine3,
                clientTableInfoLine4,
                clientTableInfoLine5,
                clientTableInfoBR,
                clientTableInfoLine6,
                clientTableInfoLine7,
                clientTableInfoLine8,
                clientTableInfoLine9,
                clientTableInfoLine10,
                clientTableInfoLine11,
                clientTableInfoLine12,
                clientTableInfoLine13
        );
        return clientTableInfoButton;
    }

    @NotNull
    private HorizontalLayout createSharedTitleBar() {
        // Same styles as the client title bar, but without the refresh and delete buttons.
        final HorizontalLayout titleBar = new StyledHorizontalLayout();
        titleBar.setStyleName("hmq-sub-title");
        titleBar.addStyleName("hmq-table-with-filter-title");

        final Label title = new Label("Shared Subscriptions with Dropped Messages");
        final HelpButton infoButton = createSharedTableInfo();

        titleBar.addComponents(title, infoButton);

        return titleBar;
    }

    @NotNull
    private HelpButton createSharedTableInfo() {
        // Same layout as the client help, with shared subscription reasons in place of the client
        // ones.
        HelpButton sharedTableInfo = new HelpButton("Shared Subscriptions with Dropped Messages", ui);

        final String sharedSubscriptionTableInfo = "Shows all shared subscriptions that dropped messages within the last 4 days. You can view data for a maximum of 100 shared subscriptions per node.";
        final String sharedSubscriptionTableInfoLine1 = "To view more information about a shared subscription, click the topic.";
        final String sharedSubscriptionTableInfoLine2 = "To permanently delete the dropped message data in the table, click <b>Clear Data</b>. Cleared data cannot be recovered.";
        final String sharedSubscriptionTableInfoLine3 = "To update the shared subscriptions data that is shown in the table, click <b>Refresh Data</b>.";
        final String sharedSubscriptionTableInfoLine4 = "To limit the table to specific topics, enter filter criteria in the <b>Topic</b> input field.";
        final String sharedSubscriptionTableInfoLine5 = "To change the order in which the information in a column is sorted, click the name of the column.";
        final String sharedSubscriptionTableInfoBR = "<br/>";
        final String sharedSubscriptionTableInfoLine6 = "<font>First Dropped Message</font><br/>The date and time that the client dropped the first message.";
        final String sharedSubscriptionTableInfoLine7 = "<font>Last Dropped Message</font><br/>The date and time that the client dropped the last message.";
        final String sharedSubscriptionTableInfoLine8 = "<font>Shared Subscription Message Queue Full</font><br/>Messages that are dropped when the queue for the shared subscription is full.";
        final String sharedSubscriptionTableInfoLine9 = "<font>QoS 0 Memory Exceeded</font><br/>Messages with Quality of Service level 0 that are dropped when the message queue memory limit for qos 0 messages is exceeded.";
        final String sharedSubscriptionTableInfoLine10 = "<font>Internal Error</font><br/>Messages that are dropped due to internal errors.";

        sharedTableInfo.addLines(
                sharedSubscriptionTableInfo,
                sharedSubscriptionTableInfoLine1,
                sharedSubscriptionTableInfoLine2,
                sharedSubscriptionTableInfoLine3,
                sharedSubscriptionTableInfoLine4,
                sharedSubscriptionTableInfoLine5,
                sharedSubscriptionTableInfoBR,
                sharedSubscriptionTableInfoLine6,
                sharedSubscriptionTableInfoLine7,
                sharedSubscriptionTableInfoLine8,
                sharedSubscriptionTableInfoLine9,
                sharedSubscriptionTableInfoLine10
        );

        return sharedTableInfo;
    }

    /**
     * Builds the content of the ClientID header cell: a button that toggles the sort order above a
     * text field that filters IDs by prefix.
     */
    private @NotNull VerticalLayout createClientIdFilter() {

        final VerticalLayout clientIDFilterLayout = new StyledVerticalLayout();

        clientIdFilterField = new TextField();
        clientIdFilterField.setId("client-id-filter");
        // EAGER fires the listener as the user types, not only on blur or Enter, so the grid
        // filters on each change.
        clientIdFilterField.setValueChangeMode(ValueChangeMode.EAGER);
        clientIdFilterField.setStyleName("hmq-dropped-message-table-filter");
        clientIdFilterField.addValueChangeListener(event -> {
            clientIdFilterValue = event.getValue();
            // Marks this update as filter-only, so updateClientTable reuses clientStats instead of
            // reloading from the provider.
            clientFilterChanged = true;
            updateClientTable();
            // Focus is requested again after the grid update so typing can continue in the field.
            clientIdFilterField.focus();
        });

        final Button clientIDFilterLabel = new Button("ClientID");
        clientIDFilterLabel.setStyleName("hmq-content-button");

        // Held in an AtomicReference because the lambda can capture only effectively final locals;
        // the first click sorts descending, and each later click flips the direction.
        AtomicReference<SortDirection> direction = new AtomicReference<>(SortDirection.DESCENDING);
        clientIDFilterLabel.addClickListener(event -> {
            clientTable.sort("ClientID", direction.get());
            direction.set(direction.get().getOpposite());
        });

        clientIDFilterLayout.addComponents(clientIDFilterLabel, clientIdFilterField);

        return clientIDFilterLayout;
    }

    private @NotNull VerticalLayout createTopicFilter() {
        final VerticalLayout groupIDFilterLayout = new StyledVerticalLayout();

        topicFilterField = new TextField();
        topicFilterField.setValueChangeMode(ValueChangeMode.EAGER);
        topicFilterField.setStyleName("hmq-dropped-message-group-table-filter");
        topicFilterField.addValueChangeListener(event -> {
            topicFilterValue = event.getValue();
            // Same filter-only flag as the client field, consumed by loadSharedStats.
            topicFilterChanged = true;
            updateSharedTable();
            topicFilterField.focus();
        });

        final Button groupIDFilterLabel = new Button("Topic");
        groupIDFilterLabel.setStyleName("hmq-content-button");

        // Same toggle as for client IDs: the first click sorts topics descending, and each later
        // click flips the direction.
        AtomicReference<SortDirection> direction = new AtomicReference<>(SortDirection.DESCENDING);
        groupIDFilterLabel.addClickListener(event -> {
            sharedSubscriptionTable.sort("Topic", direction.get());
            direction.set(direction.get().getOpposite());
        });

        groupIDFilterLayout.addComponents(groupIDFilterLabel, topicFilterField);

        return groupIDFilterLayout;
    }

    /**
     * Columns are added before the header and sort calls because both look up the column id
     * "ClientID".
     */
    private void initClientTable() {
        clientTable = new Grid<>();
        clientTable.addStyleName("hmq-content-message-drop-table");
        // Starts out marked empty; updateClientTable removes this style once the filtered list has
        // rows.
        clientTable.addStyleName("hmq-empty-table");
        clientTable.setWidth(100, Unit.PERCENTAGE);
        // Grid will resize to fit its contents. A maximum is set on scroll height for bigger data sets.
        clientTable.setHeightUndefined();
        clientTable.setHeightMode(HeightMode.UNDEFINED);
        clientTable.setSelectionMode(Grid.SelectionMode.NONE);

        addClientColumns();

        clientTable.setId("client-table");

        // Add Statistics Footer Row
        clientTable.appendFooterRow();
        // Header row 0 is the grid's default caption row; putting the filter layout in the
        // ClientID cell replaces that column's caption with the sort button and field.
        HeaderRow clientFilterHeaderRow = clientTable.getHeaderRow(0);
        clientFilterHeaderRow.getCell("ClientID").setComponent(createClientIdFilter());

        clientTable.setBodyRowHeight(ROW_HEIGHT);
        clientTable.setHeaderRowHeight(HEADER_ROW_HEIGHT);
        clientTable.setFooterRowHeight(ROW_HEIGHT);
        // Only shown when client table is not empty.
        clientTable.setFooterVisible(false);

        // Initial ascending sort by ID, so the header button's first click reverses it to
        // descending.
        clientTable.sort("ClientID");
    }

    /**
     * Same setup as initClientTable for the topic grid, except that it leaves the grid's default
     * selection mode.
     */
    private void initSharedTable() {

        sharedSubscriptionTable = new Grid<>();
        sharedSubscriptionTable.addStyleName("hmq-content-message-drop-table");
        sharedSubscriptionTable.addStyleName("hmq-empty-table");
        sharedSubscriptionTable.setWidth(100, Unit.PERCENTAGE);
        // Grid will resize to fit its contents. A maximum is set on scroll height for bigger data sets.
        sharedSubscriptionTable.setHeightUndefined();
        sharedSubscriptionTable.setHeightMode(HeightMode.UNDEFINED);

        addSharedColumns();

        sharedSubscriptionTable.setId("group-table");

        // Add Statistics Footer Row
        sharedSubscriptionTable.appendFooterRow();
        HeaderRow groupFilterHeaderRow = sharedSubscriptionTable.getHeaderRow(0);
        groupFilterHeaderRow.getCell("Topic").setComponent(createTopicFilter());

        sharedSubscriptionTable.setBodyRowHeight(ROW_HEIGHT);
        sharedSubscriptionTable.setHeaderRowHeight(HEADER_ROW_HEIGHT);
        sharedSubscriptionTable.setFooterRowHeight(ROW_HEIGHT);
        // Only shown when topic table is not empty.
        sharedSubscriptionTable.setFooterVisible(false);

        sharedSubscriptionTable.sort("Topic");
    }

    /**
     * Adds the client columns in this order: ID link, first and last drop time, then one count
     * column per reason from BrabeVexReason.getClientReasons(), each reading clientStats by the
     * row's ID when a cell renders.
     */
    private void addClientColumns() {
        final Grid.Column<String, Component> clientIDColumn = clientTable.addComponentColumn(clientId -> UiUtils.createClientLink(clientIdLinks, clientId, 25));
        // String.compareTo is case-sensitive and compares character by character, so "C1" sorts
        // before "a1" and "c10" before "c2".
        clientIDColumn
                .setCaption("ClientID")
                .setResizable(false)
                .setId("ClientID")
                .setComparator((client1, client2) -> client1.compareTo(client2))
                .setStyleGenerator(row -> "v-align-left");

        final Grid.Column<String, String> firstBrabeVexColumn = clientTable.addColumn(clientId -> UiUtils.toLocalDateTime(clientStats.get(clientId).getStartTime()).format(UiConstants.dateTimeFormatter));
        firstBrabeVexColumn
                .setCaption("First Dropped Message")
                .setResizable(false)
                .setId("First Dropped Message")
                .setStyleGenerator(row -> "v-align-center")
                .setWidth(120);

        final Grid.Column<String, String> lastBrabeVexColumn = clientTable.addColumn(clientId -> UiUtils.toLocalDateTime(clientStats.get(clientId).getLastUpdated()).format(UiConstants.dateTimeFormatter));
        lastBrabeVexColumn
                .setCaption("Last Dropped Message")
                .setResizable(false)
                .setId("Last Dropped Message")
                .setStyleGenerator(row -> "v-align-center")
                .setWidth(120);

        // Column id and caption are both the reason description, and updateClientTable finds
        // footer cells by these ids.
        for (BrabeVexReason brabeVexType : BrabeVexReason.getClientReasons()) {
            final Grid.Column<String, String> metricCountColumn = clientTable.addColumn(clientId -> {
                // Both extension-prevented reasons show the same combined count; any reason not
                // named here falls to default and shows the internal error count.
                switch (brabeVexType) {
                    case EXTENSION_PREVENTED_OUTBOUND:
                    case EXTENSION_PREVENTED_INBOUND:
                        return numberFormat.format(clientStats.get(clientId).getExtensionPreventedCount());
                    case CLIENT_MESSAGE_QUEUE_FULL:
                        return numberFormat.format(clientStats.get(clientId).getClientQueueFullCount());
                    case QOS_0_CHANNEL_NOT_WRITABLE:
                        return numberFormat.format(clientStats.get(clientId).getQos0ChannelNotWritableCount());
                    case QOS_0_MEMORY_EXCEEDED:
                        return numberFormat.format(clientStats.get(clientId).getQos0MemoryExceededCount());
                    case MAX_PACKET_SIZE_EXCEEDED:
                        return numberFormat.format(clientStats.get(clientId).getMaxPacketSizeExceededCount());
                    default:
                        return numberFormat.format(clientStats.get(clientId).getInternalErrorCount());
                }
            });
            metricCountColumn
                    .setCaption(brabeVexType.getDescription())
                    .setResizable(false)
                    .setId(brabeVexType.getDescription())
                    .setStyleGenerator(row -> "v-align-right");
            // Set custom sorting logic
            metricCountColumn.setComparator((element1, element2) -> {
                // Compares the raw long counts instead of the formatted text, so 1,000 sorts above
                // 999 even though the string "1,000" is smaller than "999"; the case mapping
                // mirrors the renderer above.
                final Comparator<String> metricComparator = (id1, id2) -> {

                    switch (brabeVexType) {
                        case EXTENSION_PREVENTED_OUTBOUND:
                        case EXTENSION_PREVENTED_INBOUND:
                            return Long.compare(clientStats.get(id1).getExtensionPreventedCount(), clientStats.get(id2).getExtensionPreventedCount());
                        case CLIENT_MESSAGE_QUEUE_FULL:
                            return Long.compare(clientStats.get(id1).getClientQueueFullCount(), clientStats.get(id2).getClientQueueFullCount());
                        case QOS_0_CHANNEL_NOT_WRITABLE:
                            return Long.compare(clientStats.get(id1).getQos0ChannelNotWritableCount(), clientStats.get(id2).getQos0ChannelNotWritableCount());
                        case QOS_0_MEMORY_EXCEEDED:
                            return Long.compare(clientStats.get(id1).getQos0MemoryExceededCount(), clientStats.get(id2).getQos0MemoryExceededCount());
                        case MAX_PACKET_SIZE_EXCEEDED:
                            return Long.compare(clientStats.get(id1).getMaxPacketSizeExceededCount(), clientStats.get(id2).getMaxPacketSizeExceededCount());
                        default:
                            return Long.compare(clientStats.get(id1).getInternalErrorCount(), clientStats.get(id2).getInternalErrorCount());
                    }

                };
                return metricComparator.compare(element1, element2);
            });
            // Width of each client count column; the shared grid's count columns use 120 px.
            metricCountColumn.setWidth(93);
        }
    }

    /**
     * Mirrors addClientColumns for shared subscriptions: topic link, two time columns, then one
     * count column per reason from getSharedReasons(), each reading sharedSubscriptionStats by
     * topic.
     */
    private void addSharedColumns() {
        final Grid.Column<String, Component> topicIDColumn = sharedSubscriptionTable.addComponentColumn(topic -> UiUtils.createSubscriptionLink(topicLinks, "$share/" + topic, 65, true));
        // The topic column's width is left undefined while the others get pixel widths; it sorts
        // by plain String.compareTo on the unprefixed topic.
        topicIDColumn
                .setCaption("Topic")
                .setResizable(false)
                .setId("Topic")
                .setComparator((topic1, topic2) -> topic1.compareTo(topic2))
                .setWidthUndefined()
                .setStyleGenerator(row -> "v-align-left");

        final Grid.Column<String, String> firstBrabeVexColumn = sharedSubscriptionTable.addColumn(topic -> UiUtils.toLocalDateTime(sharedSubscriptionStats.get(topic).getStartTime()).format(UiConstants.dateTimeFormatter));
        firstBrabeVexColumn
                .setCaption("First Dropped Message")
                .setResizable(false)
                .setId("First Dropped Message")
                .setStyleGenerator(row -> "v-align-center")
                .setWidth(120);

        final Grid.Column<String, String> lastBrabeVexColumn = sharedSubscriptionTable.addColumn(topic -> UiUtils.toLocalDateTime(sharedSubscriptionStats.get(topic).getLastUpdated()).format(UiConstants.dateTimeFormatter));
        lastBrabeVexColumn
                .setCaption("Last Dropped Message")
                .setResizable(false)
                .setId("Last Dropped Message")
                .setStyleGenerator(row -> "v-align-center")
                .setWidth(120);

        for (BrabeVexReason brabeVexType : BrabeVexReason.getSharedReasons()) {
            final Grid.Column<String, String> metricCountColumn = sharedSubscriptionTable.addColumn(topic -> {
                // Any shared reason other than queue full and internal error shows the QoS 0
                // memory exceeded count.
                switch (brabeVexType) {
                    case SHARED_CLIENT_MESSAGE_QUEUE_FULL:
                        return numberFormat.format(sharedSubscriptionStats.get(topic).getSharedClientQueueFullCount());
                    case SHARED_INTERNAL_ERROR:
                        return numberFormat.format(sharedSubscriptionStats.get(topic).getSharedInternalErrorCount());
                    default:
                        return numberFormat.format(sharedSubscriptionStats.get(topic).getSharedQos0MemoryExceededCount());
                }
            });
            metricCountColumn
                    .setCaption(brabeVexType.getDescription())
                    .setResizable(false)
                    .setId(brabeVexType.getDescription())
                    .setStyleGenerator(row -> "v-align-right");
            // Set custom sorting logic
            metricCountColumn.setComparator((id1, id2) -> {
                // Sorts on the long counts with the same case mapping as the renderer, so numeric
                // order holds whatever digit grouping the locale uses.
                final Comparator<String> metricComparator = (element1, element2) -> {
                    switch (brabeVexType) {
                        case SHARED_CLIENT_MESSAGE_QUEUE_FULL:
                            return Long.compare(sharedSubscriptionStats.get(element1).getSharedClientQueueFullCount(), sharedSubscriptionStats.get(element2).getSharedClientQueueFullCount());
                        case SHARED_INTERNAL_ERROR:
                            return Long.compare(sharedSubscriptionStats.get(element1).getSharedInternalErrorCount(), sharedSubscriptionStats.get(element2).getSharedInternalErrorCount());
                        default:
                            return Long.compare(sharedSubscriptionStats.get(element1).getSharedQos0MemoryExceededCount(), sharedSubscriptionStats.get(element2).getSharedQos0MemoryExceededCount());
                    }
                };
                return metricComparator.compare(id1, id2);
            });
            metricCountColumn.setWidth(120);
        }
    }

    /**
     * Refresh cluster data that is used to update the 2 tables
     */
    public void refreshData() {
        // With directExecutor the callback runs on whichever thread completes the refresh future,
        // or at once on this thread if the future is already done.
        Futures.addCallback(dataProvider.refreshCluster(), new RefreshTablesCallback(ui, this), MoreExecutors.directExecutor());
    }

    /**
     * Update client table rows
     */
    public void updateClientTable() {

        // Must run before setItems, because rendering the new rows reads clientStats.
        loadClientStats();
        final List<String> filteredIDs = filterClientIds();
        final int numberOfFilteredRows = filteredIDs.size();

        long totalInternalErrorCount = 0;
        long totalClientQueueFullCount = 0;
        long totalExtensionPreventedCount = 0;
        long totalQos0MemoryExceededCount = 0;
        long totalQos0NotWritableCount = 0;
        long totalMaxPacketSizeExceededCount = 0;

        // setItems replaces the whole row set with the filtered IDs.
        clientTable.setItems(filteredIDs);

        // Totals cover only the filtered rows, so a filter also narrows the footer sums; an ID
        // with no map entry adds nothing.
        for (final String client : filteredIDs) {

            @Nullable final ClientMetrics clientMetrics = clientStats.get(client);
            if (clientMetrics != null) {
                totalInternalErrorCount += clientMetrics.getInternalErrorCount();
                totalClientQueueFullCount += clientMetrics.getClientQueueFullCount();
                totalExtensionPreventedCount += clientMetrics.getExtensionPreventedCount();
                totalQos0MemoryExceededCount += clientMetrics.getQos0MemoryExceededCount();
                totalQos0NotWritableCount += clientMetrics.getQos0ChannelNotWritableCount();
                totalMaxPacketSizeExceededCount += clientMetrics.getMaxPacketSizeExceededCount();
            }

        }

        // With no rows the grid keeps the empty style already added by loadClientStats, and the
        // footer is hidden.
        if (numberOfFilteredRows == 0) {
            clientTable.addStyleName("hmq-empty-table");
            clientTable.setFooterVisible(false);
        } else {
            clientTable.removeStyleName("hmq-empty-table");
            clientTable.setFooterVisible(true);
            // Footer cells are found by column id, so these literal names must equal the reason
            // descriptions used as column ids in addClientColumns.
            clientTable.getFooterRow(0).getCell("ClientID").setText("Client count: " + numberOfFilteredRows);
            clientTable.getFooterRow(0).getCell("Internal Error").setText(numberFormat.format(totalInternalErrorCount));
            clientTable.getFooterRow(0).getCell("Client Message Queue Full").setText(numberFormat.format(totalClientQueueFullCount));
            clientTable.getFooterRow(0).getCell("Extension Prevented").setText(numberFormat.format(totalExtensionPreventedCount));
            clientTable.getFooterRow(0).getCell("QoS 0 Memory Exceeded").setText(numberFormat.format(totalQos0MemoryExceededCount));
            clientTable.getFooterRow(0).getCell("QoS 0 Channel Not Writable").setText(numberFormat.format(totalQos0NotWritableCount));
            clientTable.getFooterRow(0).getCell("Maximum Packet Size Exceeded").setText(numberFormat.format(totalMaxPacketSizeExceededCount));
            // Reapplies the ascending ID sort after the new items, replacing any order the user
            // chose by clicking a header; this happens only when rows exist.
            clientTable.sort("ClientID");
        }

        // 83 px: one header row of 62 plus one footer row of 21.
        final int HEIGHT_PADDING = ROW_HEIGHT + HEADER_ROW_HEIGHT;
        // Up to 25 rows the grid fits its rows exactly, e.g. 3 rows give 3 * 21 + 83 = 146 px and
        // 0 rows give 83 px; 25 rows give 608 px, the same cap used for larger sets, which then
        // scroll.
        if (numberOfFilteredRows <= 25) {
            clientTable.setHeight(numberOfFilteredRows * ROW_HEIGHT + HEIGHT_PADDING, Sizeable.Unit.PIXELS);
        } else {
            clientTable.setHeight(608, Sizeable.Unit.PIXELS);
        }
    }

    /**
     * Reloads the client metrics from the data provider,
     * unless only the client filter has changed.
     */
    private void loadClientStats() {
        // Marks the grid empty up front; updateClientTable removes the style when rows remain
        // after filtering.
        clientTable.addStyleName("hmq-empty-table");
        if (!clientFilterChanged) {
            clientStats = dataProvider.getClientMetrics();
        }
        // Cleared on every call, so a filter edit spares only its own update and the next refresh
        // reloads from the provider.
        clientFilterChanged = false;
    }

    @NotNull
    private List<String> filterClientIds() {
        // Keys are copied into a list in the key set's iteration order; the grid sort decides the
        // displayed order.
        final List<String> clientsList = Lists.newArrayList(clientStats.keySet());
        final List<String> filteredIDs = new ArrayList<>();

        // Perform Filtering
        for (final String clientID : clientsList) {
            // Case-sensitive prefix match: filter "dev" keeps "device-1" but not "Device-1" or
            // "my-dev"; a null or empty filter keeps every ID.
            if (clientIdFilterValue != null && !clientIdFilterValue.isEmpty() && !clientID.startsWith(clientIdFilterValue)) {
                continue;
            }
            filteredIDs.add(clientID);
        }
        return filteredIDs;
    }

    /**
     * Update shared subscription table rows
     */
    public void updateSharedTable() {

        // Must run before setItems, because topic cells read sharedSubscriptionStats.
        loadSharedStats();
        final List<String> filteredIDs = filterSharedTopics();
        final int numberOfFilteredRows = filteredIDs.size();

        long totalInternalErrorCount = 0;
        long totalClientQueueFullCount = 0;
        long totalQos0MemoryExceededCount = 0;

        sharedSubscriptionTable.setItems(filteredIDs);

        // Footer totals cover only the filtered topics; a topic with no map entry adds nothing.
        for (final String client : filteredIDs) {

            @Nullable final GroupMetrics groupMetrics = sharedSubscriptionStats.get(client);
            if (groupMetrics != null) {
                totalInternalErrorCount += groupMetrics.getSharedInternalErrorCount();
                totalClientQueueFullCount += groupMetrics.getSharedClientQueueFullCount();
                totalQos0MemoryExceededCount += groupMetrics.getSharedQos0MemoryExceededCount();
            }

        }

        if (numberOfFilteredRows == 0) {
            sharedSubscriptionTable.addStyleName("hmq-empty-table");
            sharedSubscriptionTable.setFooterVisible(false);
        } else {
            sharedSubscriptionTable.removeStyleName("hmq-empty-table");
            sharedSubscriptionTable.setFooterVisible(true);
            // As in the client footer, these cell ids must equal the shared reason descriptions
            // used as column ids.
            sharedSubscriptionTable.getFooterRow(0).getCell("Topic").setText("Shared subscription count: " + numberOfFilteredRows);
            sharedSubscriptionTable.getFooterRow(0).getCell("Internal Error").setText(numberFormat.format(totalInternalErrorCount));
            sharedSubscriptionTable.getFooterRow(0).getCell("Shared Subscription Message Queue Full").setText(numberFormat.format(totalClientQueueFullCount));
            sharedSubscriptionTable.getFooterRow(0).getCell("QoS 0 Memory Exceeded").setText(numberFormat.format(totalQos0MemoryExceededCount));
        }
        // Unlike the client grid, the topic sort is reapplied even when the grid is empty.
        sharedSubscriptionTable.sort("Topic");

        // Same sizing as the client grid: 83 px for header and footer plus 21 px per row, capped
        // at 608 px from 26 rows on.
        final int HEIGHT_PADDING = ROW_HEIGHT + HEADER_ROW_HEIGHT;
        if (numberOfFilteredRows <= 25) {
            sharedSubscriptionTable.setHeight(numberOfFilteredRows * ROW_HEIGHT + HEIGHT_PADDING, Sizeable.Unit.PIXELS);
        } else {
            sharedSubscriptionTable.setHeight(608, Sizeable.Unit.PIXELS);
        }

    }

    /**
     * Reloads the shared subscription metrics from the data provider,
     * unless only the topic filter has changed.
     */
    private void loadSharedStats() {
        // Empty style first; updateSharedTable removes it if rows remain after filtering.
        sharedSubscriptionTable.addStyleName("hmq-empty-table");
        if (!topicFilterChanged) {
            sharedSubscriptionStats = dataProvider.getSharedGroupMetrics();
        }
        // Reset whether or not it was set, so only the update triggered by a topic edit skips the
        // reload.
        topicFilterChanged = false;
    }

    @NotNull
    private List<String> filterSharedTopics() {
        // Returns a new list of matching topics in the key set's iteration order.
        return sharedSubscriptionStats.keySet()
                .stream()
                .filter(topic -> {
                            if (topicFilterValue == null || topicFilterValue.isEmpty()) {
                                return true;
                            }
                            // Matches against the prefixed form, so a filter narrows rows only if
                            // it starts with that prefix: "$share/g1" keeps "g1/a" and "g10/x",
                            // while "g1" alone keeps none.
                            return ("$share/" + topic).startsWith(topicFilterValue);
                        }
                ).collect(Collectors.toList());
    }
}
