/*
 * Grid of retained entries with a topic link column and formatted payload-size and creation-date
 * columns. Its caption-row cells are buttons with click listeners built from the presenter, and an
 * extra header row holds a topic text filter. Sort field, sort direction and filter values are all
 * read from the presenter, so the grid shows state the presenter restored. The strings "Topic",
 * "Payload Size" and "Creation Date" serve as column ids, button data, sort switch cases and, for
 * "Topic", the filter key, so they must match in every place.
 */
package app.ui.pagination;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.ValueChangeMode;
import com.vaadin.shared.ui.grid.HeightMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.components.grid.HeaderRow;
import retained2.EntryRecord;
import app.core.UiUtils;
import ui.common.SortButtonListener;
import ui.common.ValueChangeBinder;

public class TelmeLinGrid extends ClientGridBase<EntryRecord> {

    /**
     * Width in pixels shared by both fixed columns; the topic column takes the remaining width
     * through its expand ratio.
     */
    private static final int PAYLOAD_COLUMN_WIDTH = 210;

    @NotNull
    private final RetainedMessagesPagination presenter;
    @NotNull
    private final TextField topicFilter;

    /**
     * Passed to UiUtils.createTelmeLinLink for every topic cell; it is fixed when the grid is
     * built.
     */
    private final boolean payloadVisible;
    /**
     * The three header buttons are only created in createHeaderButtons, so they stay null when
     * configure returns early without a UI.
     */
    private Button topicButton;


    private Button payloadSizeButton;


    private Button creationDateButton;

    /**
     * Selection is off, and all layout work happens in configure, which does nothing beyond the
     * table style unless the presenter's view has a UI.
     */
    TelmeLinGrid(@NotNull final RetainedMessagesPagination presenter, final boolean payloadVisible) {
        this.presenter = presenter;
        this.topicFilter = new TextField();
        this.payloadVisible = payloadVisible;
        setId("retained-table");
        setSelectionMode(SelectionMode.NONE);
        configure();
    }

    private void configure() {
        // Styles the grid itself
        addStyleName("hmq-content-retained-table");

        // If not attached to a UI, don't add anything
        if (presenter.getView().getUI() == null) {
            return;
        }

        // Width fills the parent, and the undefined height mode sizes the grid to its rows.
        setWidth(100, Unit.PERCENTAGE);
        setHeightUndefined();
        setHeightMode(HeightMode.UNDEFINED);

        // Columns must exist first, because the header buttons and the filter row look up header
        // cells by column id.
        addColumns();
        createHeaderButtons();

        addFilterRow();

        setRowHeight(21d);
        setHeaderRowHeight(31d);
    }

    @SuppressWarnings("StringEquality")
    private void createHeaderButtons() {

        // create the buttons instead of simple labels
        topicButton = new Button("Topic");
        payloadSizeButton = new Button("Payload Size");
        creationDateButton = new Button("Creation Date");

        // sets the icon to reflect the current sort direction
        final VaadinIcons icon = (presenter.getSortDirection() == SortDirection.ASCENDING) ? VaadinIcons.CARET_UP :
                VaadinIcons.CARET_DOWN;
        // Only the column matching the current sort field gets the caret; a field matching none of
        // the three names leaves all buttons without an icon.
        final String sortField = presenter.getSortField();
        if(sortField != null) {

            switch (sortField) {
                case "Topic":
                    topicButton.setIcon(icon);
                    break;
                case "Creation Date":
                    creationDateButton.setIcon(icon);
                    break;
                case "Payload Size":
                    payloadSizeButton.setIcon(icon);
                    break;
            }
        }

        // add a listener to all buttons
        final SortButtonListener listener = new SortButtonListener(presenter);

        topicButton.addClickListener(listener);
        payloadSizeButton.addClickListener(listener);
        creationDateButton.addClickListener(listener);

        // styling of headers
        topicButton.addStyleName("hmq-content-button");
        payloadSizeButton.addStyleName("hmq-content-button");
        creationDateButton.addStyleName("hmq-content-button");

        // Stores each button's column id as its data, the same string the sort switches match.
        topicButton.setData("Topic");
        payloadSizeButton.setData("Payload Size");
        creationDateButton.setData("Creation Date");

        // Header row 0 is the default caption row, whose cells are replaced here by the buttons.
        getHeaderRow(0).getCell("Topic").setComponent(topicButton);
        getHeaderRow(0).getCell("Payload Size").setComponent(payloadSizeButton);
        getHeaderRow(0).getCell("Creation Date").setComponent(creationDateButton);
    }

    @SuppressWarnings("StringEquality")
    @Override
    public void updateSortIcons() {
        final VaadinIcons icon = (presenter.getSortDirection() == SortDirection.ASCENDING) ? VaadinIcons.CARET_UP :
                VaadinIcons.CARET_DOWN;
        final String sortField = presenter.getSortField();
        if(sortField != null) {
            switch (sortField) {
                case "Topic":
                    topicButton.setIcon(icon);
                    payloadSizeButton.setIcon(null);
                    creationDateButton.setIcon(null);
                    break;

                case "Creation Date":
                    creationDateButton.setIcon(icon);
                    payloadSizeButton.setIcon(null);
                    topicButton.setIcon(null);
                    break;

                case "Payload Size":
                    payloadSizeButton.setIcon(icon);
                    topicButton.setIcon(null);
                    creationDateButton.setIcon(null);
                    break;
            }
        }
    }

    @Override
    public void restoreFilterState() {
        final String topic = (String) presenter.getFilters().get("Topic");
        if (topic != null) {
            topicFilter.setValue(topic);
        }
    }

    private void addColumns() {

        // Built-in sorting is off on every column, since the header buttons carry sorting instead;
        // the topic tooltip shows the record's full key.
        addComponentColumn((r) ->
                UiUtils.createTelmeLinLink(payloadVisible, r.getKey(), 75, true)).setId("Topic")
                .setCaption("Topic")
                .setDescriptionGenerator(EntryRecord::getKey)
                .setExpandRatio(1)
                .setResizable(false)
                .setSortable(false);

        addComponentColumn((r) -> new Label(UiUtils.formatBytes(r.getPayloadSize())))
                .setId("Payload Size")
                .setCaption("Payload Size")
                .setWidth(PAYLOAD_COLUMN_WIDTH)
                .setResizable(false)
                .setSortable(false);

        addComponentColumn((r) -> new Label(UiUtils.formatDateTime(r.getCreationDate())))
                .setId("Creation Date")
                .setCaption("Creation Date")
                .setWidth(PAYLOAD_COLUMN_WIDTH)
                .setResizable(false)
                .setSortable(false);

    }

    private void addFilterRow() {
        // The appended row sits below the caption row, and only the Topic cell gets a filter
        // component.
        final HeaderRow filterRow = appendHeaderRow();
        filterRow.setStyleName("hmq-filter-grid");
        filterRow.getCell("Topic").setComponent(topicFilter);

        // The stored value is set before the listener is added, so restoring it does not reach the
        // binder.
        restoreTopicFilter();
        addFilterListeners();

    }

    /**
     * Besides restoring the value, this gives the field its id and style.
     */
    private void restoreTopicFilter() {
        final String topic = (String) presenter.getFilters().get("Topic");
        topicFilter.addStyleName("col1");
        topicFilter.setId("topic-filter");
        if (topic != null) {
            topicFilter.setValue(topic);
        }
    }

    private void addFilterListeners() {
        // Lazy mode with a 250 ms timeout sends one change after typing pauses that long, not one
        // per keystroke.
        topicFilter.setValueChangeMode(ValueChangeMode.LAZY);
        topicFilter.setValueChangeTimeout(250);
        // Binds changes to the filter key "Topic", the same key restoreTopicFilter reads.
        topicFilter.addValueChangeListener(new ValueChangeBinder<>("Topic", presenter));
    }

    @Override
    public void clearFilter() {
        topicFilter.setValue("");
    }

}
