/*
 * Enables the given button only while the watched text field holds something other than
 * whitespace, so a blank value cannot be submitted through that button.
 */
package app.trace.ui;

import com.vaadin.data.HasValue;
import com.vaadin.ui.Button;

public class FilterInputListener implements HasValue.ValueChangeListener<String> {

    private final Button button;

    public FilterInputListener(final Button button) {
        this.button = button;
    }

    @Override
    public void valueChange(final HasValue.ValueChangeEvent<String> event) {
        if (event.getValue().trim().isEmpty()) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
    }
}
