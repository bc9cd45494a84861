/*
 * Label with the hmq-value style, created empty or with text; the style replaces any default
 * style.
 */
package app.widget;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.ui.Label;

public class ValueLabel extends Label {

    public ValueLabel() {
        setStyleName("hmq-value");
    }

    public ValueLabel(final @NotNull String text) {
        super(text);
        setStyleName("hmq-value");
    }

}
