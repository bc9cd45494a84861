/*
 * Adds a regex filter, entered as a client ID or a topic, to a trace setup and keeps the
 * packet-type check boxes in step with which filters exist. buttonClick checks the trimmed input
 * for duplicates in the filters set and for valid regex syntax, then addFilterRow shows a row
 * whose remove button undoes the addition. The caller owns the two filter sets, the changed flag
 * and the check box map, and these are shared. Through them, an instance working in one mode sees
 * the filters held by the other mode.
 */
package app.trace.ui;

import app.core.UiUtils;
import layouts.StyledHorizontalLayout;
import app.widget.PacketType;

import com.google.common.annotations.VisibleForTesting;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;

public class FilterAddListener implements Button.ClickListener {

    /**
     * Label of the input field; it is given the invalid style whenever both filter sets become
     * empty, and the style is cleared once a filter is added.
     */
    private final Label fieldLabel;
    private final Label statusLabel;
    private final CssLayout filterContainer;
    private final Set<String> filters;
    /**
     * The filter set of the other mode. It is only read, to decide whether the check boxes may be
     * disabled or re-enabled.
     */
    private final Set<String> otherFilters;
    private final TextField filterInput;
    private final Button addButton;
    /**
     * True for client-ID filters and false for topic filters; it picks the row style and caption
     * and the check box rule used in addFilterRow and in the remove listener.
     */
    private final boolean clientIdMode;
    private final AtomicBoolean changed;
    private final Map<PacketType, CheckBox> typeCheckBoxes;

    /**
     * Holds only the remove button of the most recently added row; each earlier row keeps its own
     * button through its click listener.
     */
    @VisibleForTesting
    Button removeButton;

    public FilterAddListener(final Label fieldLabel,
                             final Label statusLabel,
                             final CssLayout filterContainer,
                             final Set<String> filters,
                             final Set<String> otherFilters,
                             final TextField filterInput,
                             final Button addButton,
                             final boolean clientIdMode,
                             final AtomicBoolean changed,
                             final Map<PacketType, CheckBox> typeCheckBoxes) {
        this.fieldLabel = fieldLabel;
        this.statusLabel = statusLabel;
        this.filterContainer = filterContainer;
        this.filters = filters;
        this.otherFilters = otherFilters;
        this.filterInput = filterInput;
        this.addButton = addButton;
        this.clientIdMode = clientIdMode;
        this.changed = changed;
        this.typeCheckBoxes = typeCheckBoxes;
    }

    @Override
    public void buttonClick(final Button.ClickEvent event) {
        // Set before any check, so a duplicate or rejected entry still marks the setup as changed.
        changed.set(true);

        if (event.getComponent().getUI() != null) {
            UiUtils.runScript(event.getComponent().getUI(), "return false;");
        }

        // Duplicates are detected on the trimmed text, so " a.* " and "a.*" count as the same
        // filter.
        final String filter = filterInput.getValue().trim();

        if (this.filters.contains(filter)) {
            statusLabel.setValue("Filter already exists");
            return;
        }
        // The pattern is compiled only to check its syntax; the string is what gets stored. On
        // failure the status label shows the parser's description and nothing is added.
        try {
            Pattern.compile(filter);
        } catch (final PatternSyntaxException e) {
            statusLabel.setValue("Filter not valid: " + e.getDescription());
            return;
        }

        statusLabel.setValue("");
        fieldLabel.removeStyleName("hmq-invalid-field");
        addFilterRow(filter, filterContainer);

        // Added after the row is built; the row's remove listener later removes this same string
        // from the set.
        this.filters.add(filter);
        filterInput.setValue("");
        // Disabled because the field was just cleared; the input listener enables it again once
        // non-blank text is typed.
        addButton.setEnabled(false);
    }

    private void addFilterRow(final String filter, final CssLayout container) {
        final HorizontalLayout row = new StyledHorizontalLayout();
        final Label typeLabel;
        // Adding a client-ID filter re-enables the listed packet types, while adding a topic
        // filter disables them, but only when the other set holds no filters.
        if (clientIdMode) {
            row.setStyleName("hmq-trace-filter-client-id");
            typeLabel = new Label("ClientID");
            enableTypeCheckBoxes();
        } else {
            row.setStyleName("hmq-trace-filter-topic");
            typeLabel = new Label("Topic");
            if (otherFilters.isEmpty()) {
                disableTypeCheckBoxes();
            }
        }
        // The row shows at most 50 characters, with longer text cut and ending in an ellipsis,
        // while the tooltip keeps the full filter.
        final Label filterLabel = new Label(StringUtils.abbreviate(filter, 50));
        filterLabel.setDescription(filter);
        removeButton = new Button();
        removeButton.setIcon(FontAwesome.TIMES);
        removeButton.setStyleName("hmq-content-button-icon-only");
        removeButton.setDescription("Remove Filter");
        removeButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final Button.ClickEvent event) {
                // After removal, when both sets are empty the field is marked invalid and the
                // listed types become selectable again. In client-ID mode, when this set empties
                // while the other set still holds filters, the listed types are disabled again.
                // Example: one topic filter remains and the last client-ID filter is removed, so
                // they are disabled.
                container.removeComponent(row);
                filters.remove(filter);
                if (filters.isEmpty() && otherFilters.isEmpty()) {
                    fieldLabel.addStyleName("hmq-invalid-field");
                    enableTypeCheckBoxes();
                }
                if (clientIdMode && filters.isEmpty() && otherFilters.size() > 0) {
                    disableTypeCheckBoxes();
                }
            }
        });
        row.addComponents(typeLabel, filterLabel, removeButton);
        container.addComponent(row);
    }

    /**
     * Unchecks, disables and greys out the twelve packet types listed in the switch; any type not
     * listed keeps its current state.
     */
    private void disableTypeCheckBoxes() {
        for (final Map.Entry<PacketType, CheckBox> entry : typeCheckBoxes.entrySet()) {
            switch (entry.getKey()) {
                case CONNECT:
                case CONNACK:
                case PUBACK:
                case PUBREC:
                case PUBREL:
                case PUBCOMP:
                case SUBACK:
                case UNSUBACK:
                case PINGREQ:
                case PINGRESP:
                case DISCONNECT:
                case AUTH:
                    final CheckBox checkBox = entry.getValue();
                    checkBox.setValue(false);
                    checkBox.setEnabled(false);
                    checkBox.addStyleName("hmq-disabled-field");
            }
        }
    }


    /**
     * Counterpart for the same twelve types; it only re-enables them and leaves them unchecked, so
     * earlier selections are not restored.
     */
    private void enableTypeCheckBoxes() {
        for (final Map.Entry<PacketType, CheckBox> entry : typeCheckBoxes.entrySet()) {
            switch (entry.getKey()) {
                case CONNECT:
                case CONNACK:
                case PUBACK:
                case PUBREC:
                case PUBREL:
                case PUBCOMP:
                case SUBACK:
                case UNSUBACK:
                case PINGREQ:
                case PINGRESP:
                case DISCONNECT:
                case AUTH:
                    final CheckBox checkBox = entry.getValue();
                    checkBox.setEnabled(true);
                    checkBox.removeStyleName("hmq-disabled-field");
            }
        }
    }
}
