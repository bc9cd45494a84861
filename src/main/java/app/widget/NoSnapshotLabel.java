/*
 * Fixed label telling the user no snapshot is available, sized to its text, with a fixed id and
 * style, and rendered in HTML mode.
 */
package app.widget;

import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Label;

public class NoSnapshotLabel extends Label {

    public NoSnapshotLabel() {
        super("No current snapshot available.");
        setSizeUndefined();
        configure();
    }

    private void configure() {
        this.setId("hmq-clients-snapshot-timestamp");
        this.setStyleName("hmq-clients-snapshot-timestamp");
        this.setContentMode(ContentMode.HTML);
    }

}
