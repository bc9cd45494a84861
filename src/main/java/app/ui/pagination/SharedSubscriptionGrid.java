/*
 * Vaadin grid that lists shared subscription keys in two columns: a topic link and a formatted
 * number. The first header row holds sort buttons, and an appended second row holds a lazy topic
 * text filter. The SharedSubscriptionView passed in supplies the sort field, sort direction and
 * stored filter values, and it receives sort clicks and filter changes through the listeners
 * attached here. The layout is built once, in the constructor, and only when the provider has a
 * view attached to a UI.
 */
package app.ui.pagination;

import app.core.UiUtils;
import cluster.sharedsubscription.SharedSubscriptionKey;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.ValueChangeMode;
import com.vaadin.shared.ui.grid.HeightMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.components.grid.HeaderRow;
import ui.common.SortButtonListener;
import ui.common.ValueChangeBinder;

import java.text.NumberFormat;

public class SharedSubscriptionGrid extends ClientGridBase<SharedSubscriptionKey> {

    /**
     * Fixed pixel width of the Queue Size column; the Topic column instead expands to take the
     * remaining width.
     */
    private static final int COLUMN_WIDTH = 210;

    // Content provider
    private final @NotNull SharedSubscriptionView provider;

    // Filters
    private final @NotNull TextField topicFilter;

    /**
     * Passed to UiUtils.createSubscriptionLink for every topic cell; the view decides it from the
     * user's permission check.
     */
    private final boolean permitted;

    // Sort buttons
    private final @NotNull Button topicButton;
    private final @NotNull Button queueSizeButton;

    private final NumberFormat numberFormat = NumberFormat.getInstance();

    SharedSubscriptionGrid(final @NotNull SharedSubscriptionView provider,
                           final boolean permitted) {
        this.provider = provider;
        topicFilter = new TextField();
        topicButton = new Button("Topic");
        queueSizeButton = new Button("Queue Size");
        this.permitted = permitted;
        setId("shared-subscription-table");
        setSelectionMode(SelectionMode.NONE);
        buildLayout();
    }

    private void buildLayout() {
        addStyleName("hmq-content-shared-subscription-table");
        // Without a view or UI, no columns, header buttons or filter row are added; the grid keeps
        // only its id, selection mode and style name.
        if (provider.getView() == null) { return; }
        final UI ui = provider.getView().getUI();
        if (ui == null) { return; }
        setWidth(100, Unit.PERCENTAGE);
        setHeightUndefined();
        setResponsive(true);
        setHeightMode(HeightMode.UNDEFINED);
        // Columns must exist first, because the header and filter steps look up cells by the
        // column ids "Topic" and "Queue Size" set there.
        addColumns();
        configureHeaderButtons();
        addFilterRow();
        setRowHeight(21);
        setHeaderRowHeight(31);
    }

    private void configureHeaderButtons() {
        // Ascending shows a caret up and any other direction a caret down. At construction only
        // the currently sorted column's button gets an icon, and a null or unknown field leaves
        // both buttons bare.
        final VaadinIcons icon =
                provider.getSortDirection() == SortDirection.ASCENDING
                        ? VaadinIcons.CARET_UP : VaadinIcons.CARET_DOWN;
        final String sortProperty = provider.getSortField();
        if (sortProperty != null) {
            switch (sortProperty) {
                case "Topic":
                    topicButton.setIcon(icon);
                    break;
                case "Queue Size":
                    queueSizeButton.setIcon(icon);
                    break;
                default:
                    break;
            }
        }
        // One shared listener serves both buttons. Each button's data holds the sort field string
        // it stands for, matching the names tested in the switch.
        final SortButtonListener listener =
                new SortButtonListener(provider);
        topicButton.addClickListener(listener);
        queueSizeButton.addClickListener(listener);
        topicButton.addStyleName("hmq-content-button");
        queueSizeButton.addStyleName("hmq-content-button");
        topicButton.setData("Topic");
        queueSizeButton.setData("Queue Size");
        getHeaderRow(0).getCell("Topic").setComponent(topicButton);
        getHeaderRow(0).getCell("Queue Size").setComponent(queueSizeButton);

    }

    @Override
    public void updateSortIcons() {
        // Unlike the setup method, this also clears the icon of the other button, so only the
        // active sort column shows a caret. A null or unrecognised field changes nothing.
        final VaadinIcons icon =
                provider.getSortDirection() == SortDirection.ASCENDING
                        ? VaadinIcons.CARET_UP : VaadinIcons.CARET_DOWN;
        final String sortProperty = provider.getSortField();
        if (sortProperty != null) {
            switch (sortProperty) {
                case "Topic":
                    topicButton.setIcon(icon);
                    queueSizeButton.setIcon(null);
                    break;
                case "Queue Size":
                    queueSizeButton.setIcon(icon);
                    topicButton.setIcon(null);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void restoreFilterState() {
        // Filter values are looked up by the column id and cast to String; a missing entry leaves
        // the text field as it is.
        final String topic =
                (String) provider.getFilterValues()
                        .get("Topic");
        if (topic != null) {
            topicFilter.setValue(topic);
        }
    }

    private void addColumns() {
        addComponentColumn(ri -> UiUtils.createSubscriptionLink(permitted, ri.getName(), 120, true))
                .setId("Topic")
                .setCaption("Topic")
                .setDescriptionGenerator(SharedSubscriptionKey::getName)
                .setExpandRatio(1)
                .setResizable(false)
                .setSortable(false);
        // Each row's getIndex value is shown through the default-locale NumberFormat, so large
        // numbers get grouping separators, for example 12345 as 12,345 in an English locale.
        addComponentColumn(
                ri -> new Label(numberFormat.format(ri.getIndex())))
                .setId("Queue Size")
                .setCaption("Queue Size")
                .setWidth(COLUMN_WIDTH)
                .setResizable(false)
                .setSortable(false);
    }

    private void addFilterRow() {
        // Appended below the sort-button row, so the grid has two header rows; only the Topic cell
        // of this row gets a component.
        final HeaderRow filterHeader = appendHeaderRow();
        filterHeader.setStyleName("hmq-filter-grid");

        // Set up filters
        filterHeader.getCell("Topic").setComponent(topicFilter);

        // Initialise filters
        initTopicFilter();

        // Add listeners
        configureFilterListener();
    }

    private void initTopicFilter() {
        final String topic =
                (String) provider.getFilterValues()
                        .get("Topic");
        topicFilter.addStyleName("col1");
        topicFilter.setId("topic-filter");
        if (topic != null) {
            topicFilter.setValue(topic);
        }
    }

    private void configureFilterListener() {
        // Topic filter
        topicFilter.setValueChangeMode(ValueChangeMode.LAZY);
        topicFilter.setValueChangeTimeout(250);
        topicFilter.addValueChangeListener(
                new ValueChangeBinder<>(
                        "Topic",
                        provider));
    }

    @Override
    public void clearFilter() {
        // Setting the empty string goes through the same value-change listener, so the provider
        // sees a cleared topic filter whenever the value actually changes.
        topicFilter.setValue("");
    }

}
