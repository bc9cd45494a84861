/*
 * Builds a Vaadin grid of persisted clients with sortable header buttons and a filter row, and
 * keeps both in step with the owning ClientTab. The constructor creates the buttons and filter
 * fields, then applyLayout adds a second header row, the columns, the sort buttons and the filter
 * fields in that order, because each later step looks up header cells by column id. Sort clicks go
 * to a shared SortButtonListener and filter edits go to ValueChangeBinder instances, both bound to
 * the tab. The tab's sort field, direction and filter map are read back to set the icons and field
 * values, and the IP address button and filter are wired only when showIpAddress is true.
 */
package app.ui.pagination;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.ValueChangeMode;
import com.vaadin.shared.ui.grid.HeightMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.components.grid.HeaderRow;

import clients.PersistedClient;

import app.core.UiUtils;
import ui.common.SortButtonListener;
import ui.common.ValueChangeBinder;

import java.text.NumberFormat;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ClientGrid extends ClientGridBase<PersistedClient> {

    /**
     * Source of the sort field, sort direction, filter values and view that every method here
     * reads.
     */
    private final @NotNull ClientTab tab;
    /**
     * Passed to UiUtils.createClientLink for each client ID cell.
     */
    private final boolean showActions;
    /**
     * Decides whether the IP address sort button and filter are wired, and whether ipAddressLabel
     * shows its argument or a mask.
     */
    private final boolean showIpAddress;

    /**
     * Fixed column widths in pixels; both queue columns share COUNTER_WIDTH.
     */
    private static final int CLIENT_ID_WIDTH = 320;
    private static final int CONNECTED_WIDTH = 100;
    private static final int COUNTER_WIDTH = 80;

    private final @NotNull NumberFormat numberFormat;

    private final @NotNull TextField clientIdFilter;
    private final @NotNull ComboBox<String> connectedFilter;
    private final @NotNull TextField usernameFilter;

    /**
     * Placed in the row-0 cell that joins the Current and Maximum columns, above their own buttons
     * in row 1.
     */
    private final @NotNull Button queueSizeButton;
    private final @NotNull Button clientIdButton;
    private final @NotNull Button connectedButton;
    private final @NotNull Button usernameButton;
    private final @NotNull Button ipAddressButton;
    private final @NotNull Button currentButton;
    private final @NotNull Button maximumButton;

    /**
     * Stays null until createFilters runs, and stays null for good when showIpAddress is false or
     * the layout is skipped.
     */
    private @Nullable TextField ipAddressFilter;

    public ClientGrid(@NotNull final ClientTab tab, final boolean showActions, final boolean showIpAddress) {
        this.tab = tab;
        this.showActions = showActions;
        this.showIpAddress = showIpAddress;
        clientIdButton = new Button("Client ID");
        connectedButton = new Button("Connected");
        usernameButton = new Button("Username");
        ipAddressButton = new Button("IP Address");
        queueSizeButton = new Button("Queue Size");
        currentButton = new Button("Current");
        maximumButton = new Button("Maximum");
        clientIdFilter = new TextField();
        connectedFilter = new ComboBox<>();
        usernameFilter = new TextField();
        // Read before applyLayout, so the queue cell renderers always have a formatter.
        numberFormat = UiUtils.getNumberFormat(tab.getView());

        setId("client-table");
        setSelectionMode(SelectionMode.NONE);
        applyLayout();
    }

    private void applyLayout() {
        addStyleName("hmq-content-client-table");

        // Without a view or UI nothing past the style name is built, and the buttons and filter
        // fields are left unattached to the grid.
        if (tab.getView() == null || tab.getView().getUI() == null) {
            return;
        }

        // Header row 1 must exist before setupHeaders and createFilters call getHeaderRow(1).
        appendHeaderRow();

        setWidth(100, Unit.PERCENTAGE);
        setHeightUndefined();
        setHeightMode(HeightMode.UNDEFINED);

        createColumns();

        setupHeaders();

        createFilters();

        setRowHeight(21.0);
        setHeaderRowHeight(31.0);
    }

    /**
     * Marks the current sort column once at build time and attaches the sort buttons to header
     * cells, which must already exist from createColumns.
     */
    private void setupHeaders() {
        final VaadinIcons icon;
        if (tab.getSortDirection() == SortDirection.ASCENDING) {
            icon = VaadinIcons.CARET_UP;
        } else {
            icon = VaadinIcons.CARET_DOWN;
        }
        // The sort field is matched against column captions; an unknown field leaves every button
        // without an icon, and queueSizeButton never gets one here.
        switch (tab.getSortField()) {
            case "Client ID":
                clientIdButton.setIcon(icon);
                break;
            case "Connected":
                connectedButton.setIcon(icon);
                break;
            case "Username":
                usernameButton.setIcon(icon);
                break;
            case "IP Address":
                if (showIpAddress) {
                    ipAddressButton.setIcon(icon);
                }
                break;
            case "Current":
                currentButton.setIcon(icon);
                break;
            case "Maximum":
                maximumButton.setIcon(icon);
                break;
            default:
                break;
        }
        // One listener serves every button; setData below stores the sort field name on each
        // button, and queueSizeButton carries "Current" like currentButton.
        final @NotNull SortButtonListener listener = new SortButtonListener(tab);
        clientIdButton.addClickListener(listener);
        connectedButton.addClickListener(listener);
        usernameButton.addClickListener(listener);
        queueSizeButton.addClickListener(listener);
        currentButton.addClickListener(listener);
        maximumButton.addClickListener(listener);

        clientIdButton.addStyleName("hmq-content-button");
        connectedButton.addStyleName("hmq-content-button");
        usernameButton.addStyleName("hmq-content-button");
        queueSizeButton.addStyleName("hmq-content-button");
        currentButton.addStyleName("hmq-content-button");
        maximumButton.addStyleName("hmq-content-button");

        clientIdButton.setData("Client ID");
        connectedButton.setData("Connected");
        usernameButton.setData("Username");
        queueSizeButton.setData("Current");
        currentButton.setData("Current");
        maximumButton.setData("Maximum");

        getHeaderRow(0).getCell("Client ID").setComponent(clientIdButton);
        getHeaderRow(0).getCell("Connected").setComponent(connectedButton);
        getHeaderRow(0).getCell("Username").setComponent(usernameButton);
        getHeaderRow(1).getCell("Current").setComponent(currentButton);
        getHeaderRow(1).getCell("Maximum").setComponent(maximumButton);
        // The IP address button gets its listener, style and cell only when addresses may be
        // shown.
        if (showIpAddress) {
            ipAddressButton.addClickListener(listener);
            ipAddressButton.addStyleName("hmq-content-button");
            ipAddressButton.setData("IP Address");
            getHeaderRow(0).getCell("IP Address").setComponent(ipAddressButton);
        }
    }

    @Override
    public void updateSortIcons() {
        final VaadinIcons icon;
        if (tab.getSortDirection() == SortDirection.ASCENDING) {
            icon = VaadinIcons.CARET_UP;
        } else {
            icon = VaadinIcons.CARET_DOWN;
        }
        switch (tab.getSortField()) {
            case "Client ID":
                clientIdButton.setIcon(icon);
                connectedButton.setIcon(null);
                usernameButton.setIcon(null);
                if (showIpAddress) {
                    ipAddressButton.setIcon(null);
                }
                currentButton.setIcon(null);
                maximumButton.setIcon(null);
                break;
            case "Connected":
                connectedButton.setIcon(icon);
                clientIdButton.setIcon(null);
                usernameButton.setIcon(null);
                if (showIpAddress) {
                    ipAddressButton.setIcon(null);
                }
                currentButton.setIcon(null);
                maximumButton.setIcon(null);
                break;
            case "Username":
                usernameButton.setIcon(icon);
                connectedButton.setIcon(null);
                clientIdButton.setIcon(null);
                if (showIpAddress) {
                    ipAddressButton.setIcon(null);
                }
                currentButton.setIcon(null);
                maximumButton.setIcon(null);
                break;
            case "IP Address":
                if (showIpAddress) {
                    ipAddressButton.setIcon(icon);
                    connectedButton.setIcon(null);
                    usernameButton.setIcon(null);
                    clientIdButton.setIcon(null);
                    currentButton.setIcon(null);
                    maximumButton.setIcon(null);
                }
                break;
            case "Current":
            case "Queue Size":
                currentButton.setIcon(icon);
                connectedButton.setIcon(null);
                usernameButton.setIcon(null);
                clientIdButton.setIcon(null);
                if (showIpAddress) {
                    ipAddressButton.setIcon(null);
                }
                maximumButton.setIcon(null);
                break;
            case "Maximum":
                maximumButton.setIcon(icon);
                connectedButton.setIcon(null);
                usernameButton.setIcon(null);
                clientIdButton.setIcon(null);
                if (showIpAddress) {
                    ipAddressButton.setIcon(null);
                }
                currentButton.setIcon(null);
                break;
            default:
                break;
        }
    }

    @Override
    public void restoreFilterState() {
        final Map<String, String> filterValues = tab.getFilterValues();
        final String clientIdValue = filterValues.get("Client ID");
        final String connectedValue = filterValues.get("Connected");
        final String usernameValue = filterValues.get("Username");
        if (clientIdValue != null) {
            clientIdFilter.setValue(clientIdValue);
        }
        connectedFilter.setValue(Objects.requireNonNullElse(connectedValue, "All"));
        if (usernameValue != null) {
            usernameFilter.setValue(usernameValue);
        }
        if (showIpAddress) {
            final String ipAddressValue = filterValues.get("IP Address");
            if (ipAddressValue != null && ipAddressFilter != null) {
                ipAddressFilter.setValue(ipAddressValue);
            }
        }
    }

    /**
     * Every column has a fixed id used for header cell lookups, and sorting is turned off on all
     * of them because the header buttons handle sorting.
     */
    private void createColumns() {
        // add columns of table
        addComponentColumn(client -> UiUtils.createClientLink(showActions, client.getClientId(), 45)).setId("Client ID")
                .setCaption("Client ID").setWidth(CLIENT_ID_WIDTH).setResizable(false).setSortable(false);
        addComponentColumn(client -> client.isConnected() ?
                new Label(VaadinIcons.CHECK.getHtml(), ContentMode.HTML) : new Label()).setId("Connected")
                .setCaption("Connected").setWidth(CONNECTED_WIDTH).setResizable(false).setSortable(false);
        // queue size
        final Grid.Column<PersistedClient, Label> currentCol =
                addComponentColumn(client -> formatQueueSize(client.getSessionExpiry(), client.getMessageExpiry()))
                        .setId("Current").setWidth(COUNTER_WIDTH).setResizable(false).setSortable(false);
        final Grid.Column<PersistedClient, Label> maximumCol =
                addComponentColumn(client -> formatQueueLimit(client.getSessionExpiry(), client.getMessageExpiry()))
                        .setId("Maximum").setWidth(COUNTER_WIDTH).setResizable(false).setSortable(false);
        // Joins the two queue columns in header row 0 under a single Queue Size button, leaving
        // their separate buttons for row 1.
        getHeaderRow(0).join(currentCol, maximumCol).setComponent(queueSizeButton);
        addComponentColumn(client -> abbreviatedLabel(client.getPassword())).setId("Username")
                .setCaption("Username").setExpandRatio(1).setResizable(false).setSortable(false);
        addComponentColumn(client -> ipAddressLabel(client.getUsername())).setId("IP Address")
                .setCaption("IP Address").setExpandRatio(1).setResizable(false).setSortable(false);
        // Connected clients get the green row style and all others the red one.
        setStyleGenerator(client -> {
            if (client.isConnected()) {
                return "v-grid-row-green";
            } else {
                return "v-grid-row-red";
            }
        });
    }

    /**
     * Shows the smaller of the two values and flags the cell when the first is at least the
     * second. For example, 5 and 3 show "3" with the exceeded style, and 2 and 3 show "2"
     * unstyled. If either value is null, the label is empty.
     */
    private @NotNull Label formatQueueSize(@Nullable final Long sessionExpiry, @Nullable final Long messageExpiry) {
        if (sessionExpiry == null || messageExpiry == null) {
            return new Label("");
        }
        final Label label = new Label(numberFormat.format(Math.min(sessionExpiry, messageExpiry)));
        if (sessionExpiry >= messageExpiry) {
            label.addStyleName("hmq-queue-size-exceeded");
        }
        return label;
    }

    /**
     * Always shows the second value, with the same exceeded rule and empty label on null as
     * formatQueueSize.
     */
    private @NotNull Label formatQueueLimit(@Nullable final Long sessionExpiry, @Nullable final Long messageExpiry) {
        if (sessionExpiry == null || messageExpiry == null) {
            return new Label("");
        }
        final Label label = new Label(numberFormat.format(messageExpiry));
        if (sessionExpiry >= messageExpiry) {
            label.addStyleName("hmq-queue-size-exceeded");
        }
        return label;
    }

    @VisibleForTesting
    @NotNull
    Label ipAddressLabel(@Nullable final String ipAddress) {
        if (!showIpAddress) {
            return new Label("********");
        } else {
            return new Label(ipAddress);
        }
    }

    @VisibleForTesting
    @NotNull
    Label abbreviatedLabel(@Nullable final String str) {
        final @NotNull String limited = StringUtils.abbreviate(str, 20);
        return new Label(limited);
    }

    private void createFilters() {
        // client id filter

        clientIdFilter.setValueChangeMode(ValueChangeMode.LAZY);
        // In LAZY mode a value change event fires only once typing has paused for 250 ms, rather
        // than on every keystroke.
        clientIdFilter.setValueChangeTimeout(250);

        usernameFilter.setValueChangeMode(ValueChangeMode.LAZY);
        usernameFilter.setValueChangeTimeout(250);

        // ip address filter
        if (showIpAddress) {
            ipAddressFilter = new TextField();
            ipAddressFilter.setValueChangeMode(ValueChangeMode.LAZY);
            ipAddressFilter.setValueChangeTimeout(250);
        }

        // Header row 1 holds the filter fields under Client ID, Connected, Username and IP
        // Address, and the Current and Maximum sort buttons.
        final HeaderRow filterRow = getHeaderRow(1);
        filterRow.setStyleName("hmq-filter-grid");
        filterRow.getCell("Client ID").setComponent(clientIdFilter);
        filterRow.getCell("Connected").setComponent(connectedFilter);
        filterRow.getCell("Username").setComponent(usernameFilter);
        if (showIpAddress) {
            filterRow.getCell("IP Address").setComponent(ipAddressFilter);
        }

        // Values are restored before listeners are attached, so restoring saved filters does not
        // report them back to the tab as fresh edits.
        restoreFilterValues();
        addFilterListeners();
    }

    /**
     * Besides restoring saved values, this gives each filter its style name and element id; the
     * map keys match the column ids.
     */
    private void restoreFilterValues() {
        // apply old filter values
        final Map<String, String> filterValues = tab.getFilterValues();
        final String clientIdValue = filterValues.get("Client ID");
        final String connectedValue = filterValues.get("Connected");
        final String usernameValue = filterValues.get("Username");
        clientIdFilter.addStyleName("col1");
        clientIdFilter.setId("clientId-filter");
        if (clientIdValue != null) {
            clientIdFilter.setValue(clientIdValue);
        }
        // connected filter
        connectedFilter.setItems("All", "Yes", "No");
        connectedFilter.setValue(Objects.requireNonNullElse(connectedValue, "All"));
        connectedFilter.setEmptySelectionAllowed(false);
        connectedFilter.setTextInputAllowed(false);
        connectedFilter.addStyleName("col3");
        connectedFilter.setId("connected-filter");
        // username filter
        usernameFilter.addStyleName("col4");
        usernameFilter.setId("username-filter");
        if (usernameValue != null) {
            usernameFilter.setValue(usernameValue);
        }
        // ip address filter
        if (showIpAddress && ipAddressFilter != null) {
            final String ipAddressValue = filterValues.get("IP Address");
            ipAddressFilter.addStyleName("col5");
            ipAddressFilter.setId("ip-address-filter");
            if (ipAddressValue != null) {
                ipAddressFilter.setValue(ipAddressValue);
            }
        }
    }

    /**
     * Each binder is keyed with the same name that tab.getFilterValues uses, so a later restore
     * finds the value it saved.
     */
    private void addFilterListeners() {
        clientIdFilter.addValueChangeListener(new ValueChangeBinder<>("Client ID", tab));
        connectedFilter.addValueChangeListener(new ValueChangeBinder<>("Connected", tab));
        usernameFilter.addValueChangeListener(new ValueChangeBinder<>("Username", tab));
        if (showIpAddress && ipAddressFilter != null) {
            ipAddressFilter.addValueChangeListener(new ValueChangeBinder<>("IP Address", tab));
        }
    }

    @Override
    public void clearFilter() {
        clientIdFilter.setValue("");
        connectedFilter.setValue("All");
        usernameFilter.setValue("");
        if (showIpAddress && ipAddressFilter != null) {
            ipAddressFilter.setValue("");
        }
    }
}
