/*
 * Heading label sized to its text, with a given id and the h2, no-margin and hmq-title styles.
 */
package app.widget;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.ui.Label;

public class TitleLabel extends Label {

    public TitleLabel(final @NotNull String text, final @NotNull String id) {
        super(text);
        this.setId(id);
        this.setSizeUndefined();
        this.addStyleName("h2");
        this.addStyleName("no-margin");
        this.addStyleName("hmq-title");
    }

}
