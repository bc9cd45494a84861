/*
 * When a window closes, closes stale popups on the UI given at construction.
 */
package ui.common;

import app.core.UiUtils;

import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

public class WindowCloseHandler implements Window.CloseListener {

    private final UI ui;

    public WindowCloseHandler(final UI ui) {
        this.ui = ui;
    }

    @Override
    public void windowClose(final Window.CloseEvent e) {
        UiUtils.closeStalePopups(ui);
    }
}
