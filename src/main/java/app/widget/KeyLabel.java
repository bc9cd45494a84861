/*
 * Label with the hmq-key style, created empty or with text; the style replaces any default style.
 */
package app.widget;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.ui.Label;

public class KeyLabel extends Label {

    public KeyLabel() {
        setStyleName("hmq-key");
    }

    public KeyLabel(final @NotNull String text) {
        super(text);
        setStyleName("hmq-key");
    }

}
