/*
 * Label rendering an HTML horizontal rule, styled as a horizontal line.
 */
package app.widget;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;

public class Divider extends Label {

    public Divider() {
        super("<hr/>", ContentMode.HTML);
        setStyleName("hmq-horizontal-line");
    }
}
