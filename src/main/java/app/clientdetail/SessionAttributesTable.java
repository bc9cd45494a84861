/*
 * Lists a client's session attributes as a key and value table, capped at maxRows rows, with a
 * note when the cap cuts the list short. Each row shows an icon, the key and the value. Long keys
 * and values are abbreviated to 50 characters and get a popup with the full content, and values
 * that are not plain ASCII text are shown only as their byte size. An empty set yields a single
 * message instead of the table.
 */
package app.clientdetail;

import app.core.UiUtils;

import app.widget.KeyLabel;
import app.widget.ValueLabel;

import app.ui.resources.ImageResources;

import attributestore.VersionedAttribute;

import ui.popup.PopupWindow;

import com.google.common.base.CharMatcher;
import com.google.common.base.Utf8;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import layouts.StyledHorizontalLayout;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public class SessionAttributesTable extends VerticalLayout
{
    @NotNull
    private final ImmutableSet<VersionedAttribute> attributes;
    @NotNull
    private final DetailViewUtils formatter;
    /**
     * The row cap: buildTable stops once this many attributes have been visited.
     */
    private final int maxRows;

    SessionAttributesTable(
            final @NotNull ImmutableSet<VersionedAttribute> attributes, final @NotNull DetailViewUtils formatter, final int maxRows)
    {
        this.attributes = attributes;
        this.formatter = formatter;
        this.maxRows = maxRows;

        setSpacing(false);
        setMargin(false);
        buildTable();
    }

    private void buildTable()
    {
        final HorizontalLayout table = new StyledHorizontalLayout();
        // This style goes on the whole layout, not on the header row built above.
        setStyleName("hmq-client-session-attributes-table");

        if (!attributes.isEmpty())
        {

            table.setSizeFull();
            table.setStyleName("hmq-client-session-attributes-table-head-row");
            table.setSpacing(false);
            table.setMargin(false);

            final Label emptyLabel = new Label();
            final Label keyLabel = new Label("Key");
            final Label valueLabel = new Label("Value");

            table.addComponents(emptyLabel, keyLabel, valueLabel);

            // The header column ratios 0.05, 0.4 and 0.55 match the ones each row sets, which
            // keeps the columns aligned.
            table.setExpandRatio(emptyLabel, 0.05f);
            table.setExpandRatio(keyLabel, 0.4f);
            table.setExpandRatio(valueLabel, 0.55f);

            addComponent(table);

            // count goes up for every attribute visited, including one whose name is null and so
            // adds no row.
            int count = 0;
            boolean truncated = false;

            for (final VersionedAttribute attribute : attributes)
            {
                addAttributeRow(attribute);
                count++;

                // Reaching maxRows marks the table as truncated and stops the loop. With maxRows 7
                // and 12 attributes, 7 are visited and the note reads "12 session attributes
                // available, only the first 7 are shown here."
                if (count == maxRows)
                {
                    truncated = true;
                    break;
                }
            }

            if (truncated)
            {
                final KeyLabel notAllLabel = new KeyLabel("...");
                final ValueLabel summaryLabel = new ValueLabel(attributes.size() + " session attributes available, only the first " + maxRows + " are shown here.");
                addComponents(notAllLabel, summaryLabel);
            }

        }
        else
        {
            addComponent(new Label("No session attributes are available currently"));
        }
    }

    private void addAttributeRow(final @NotNull VersionedAttribute attribute)
    {
        // An attribute without a name gets no row.
        if (attribute.getName() == null)
        {
            return;
        }

        final HorizontalLayout row = new StyledHorizontalLayout();
        row.setWidth(100, Sizeable.Unit.PERCENTAGE);
        row.setStyleName("hmq-client-session-attributes-table-row");
        row.setSpacing(false);
        row.setMargin(false);


        // Key
        // -----------------------------------------------------------------------------------------

        final Label icon = new Label();

        final PopupWindow keyPopup = formatter.createTextPopup("Key", attribute.getName());
        // Keys longer than 50 characters are shown abbreviated, with a "(show key)" link to the
        // popup that holds the full name.
        final Component keyComponent = formatter.createLabelWithOptionalLink(
                attribute.getName().length() > 50, "(show key)",
                StringUtils.abbreviate(attribute.getName(), 50), keyPopup);


        // Value
        // -----------------------------------------------------------------------------------------

        final PopupWindow valuePopup = formatter.createBytesPopup("Value for: " +
                StringUtils.abbreviate(attribute.getName(), 50), attribute.getValue());
        final Component valueComponent;
        // Text display needs well-formed UTF-8 that is all ASCII once decoded. Anything else, such
        // as binary data or accented text, is shown by its size instead.
        final boolean wellFormed = Utf8.isWellFormed(attribute.getValue());
        final boolean containsOnlyAscii = CharMatcher.ascii().matchesAllOf(new String(attribute.getValue(), StandardCharsets.UTF_8));

        if (wellFormed && containsOnlyAscii)
        {
            final String strValue = new String(attribute.getValue(), StandardCharsets.UTF_8);
            valueComponent = formatter.createLabelWithOptionalLink(strValue.length() > 50, "(show value)",
                    StringUtils.abbreviate(strValue, 50), valuePopup);
        }
        else
        {
            // Non-text values always get the link, since the byte size alone says nothing about
            // the content.
            valueComponent = formatter.createLabelWithOptionalLink(true, "(show value)",
                    UiUtils.formatBytes(attribute.getValue().length), valuePopup);
        }


        // Add components
        // -----------------------------------------------------------------------------------------

        icon.setIcon(ImageResources.sessionAttributesIcon);

        row.addComponents(icon, keyComponent, valueComponent);

        row.setExpandRatio(icon, 0.05f);
        row.setExpandRatio(keyComponent, 0.4f);
        row.setExpandRatio(valueComponent, 0.55f);

        addComponent(row);
    }
}
