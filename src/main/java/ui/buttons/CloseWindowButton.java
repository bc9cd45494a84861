/*
 * Builds a button that closes a given window, shown either as a bare times icon or as a captioned
 * check button; a click first closes stale popups of the window's UI, then closes the window.
 */
package ui.buttons;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Window;

import app.core.UiUtils;

public class CloseWindowButton extends Button {

    public CloseWindowButton(final Window window, final boolean iconOnly, final String caption) {
        // In icon-only mode the caption argument is ignored and the caption is blanked.
        if (iconOnly) {
            setCaption("");
            addStyleName("hmq-content-button-icon-only");
            setIcon(FontAwesome.TIMES);
        }
        else {
            setCaption(caption);
            addStyleName("hmq-close-window-button-with-text");
            setIcon(FontAwesome.CHECK);
        }
        addClickListener(new CloseClickListener(window));
    }


    private class CloseClickListener implements ClickListener {
        final Window window;

        private CloseClickListener(final Window window) {
            this.window = window;
        }

        @Override
        public void buttonClick(final ClickEvent event) {
            UiUtils.closeStalePopups(window.getUI());
            window.close();
        }
    }



}
