package ui.popup;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import ui.common.WindowCloseHandler;

/**
 * Common setup for popup windows.
 * <p>
 * The parent UI is given up front so that {@code show()} can add the
 * window to it.
 */
public class PopupWindow extends Window {

    /**
     * Held so show can attach the window later.
     */
    private final @NotNull UI parentUI;

    public PopupWindow(final @NotNull UI parentUI) {
        this.parentUI = parentUI;
        setStyleName("hmq-help");
        // Add keyboard listener for closing windows on escape
        addCloseShortcut(ShortcutAction.KeyCode.ESCAPE);
        // Add close listener
        addCloseListener(new WindowCloseHandler(parentUI));
        // Set closable and draggable
        setClosable(true);
        // Neither resizable nor draggable. Modal blocks the parent UI while the window is open.
        setResizable(false);
        setModal(true);
        setDraggable(false);
    }

    public void show() {
        parentUI.addWindow(this);
        // Centered only after being added to the UI.
        center();
        bringToFront();
    }
}
