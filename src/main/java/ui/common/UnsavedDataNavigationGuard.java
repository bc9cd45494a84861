/*
 * Blocks a view change while the shared dirty flag is set and shows a confirm dialog. Yes clears
 * the flag, closes the dialog, runs the before-unload script and replays the blocked navigation.
 * The guard removes itself after the first completed view change, so it covers only one departure
 * from the page.
 */
package ui.common;

import app.core.UiUtils;

import com.google.common.annotations.VisibleForTesting;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import ui.popup.ConfirmWindow;

public class UnsavedDataNavigationGuard implements ViewChangeListener {

    private final UI ui;
    /**
     * Shared with the editing code: true means unsaved data. Only the Yes button clears it here.
     */
    private final AtomicBoolean dirty;
    private final Navigator navigator;
    /**
     * Target of the most recent blocked attempt, which the Yes button replays.
     */
    private String viewName;

    @VisibleForTesting
    ConfirmWindow confirmDialog;

    public UnsavedDataNavigationGuard(final UI ui, final AtomicBoolean dirty) {
        this.ui = ui;
        this.navigator = ui.getNavigator();
        this.dirty = dirty;

        confirmDialog = new ConfirmWindow(ui, "Unsaved Data !");
        buildDialog();
    }

    @Override
    public boolean beforeViewChange(ViewChangeEvent event) {
        viewName = event.getViewName();

        // Returning false cancels the navigation while the dialog asks whether to leave.
        return !shouldBlockNavigation();
    }

    @Override
    public void afterViewChange(ViewChangeEvent event) {
        // Removes itself after the first completed change, so the next page needs a new guard.
        navigator.removeViewChangeListener(this);
    }

    private boolean shouldBlockNavigation() {
        if (dirty.get()) {

            if (ui != null) {
                // The window is added only once. Later blocked attempts re-center the same dialog
                // and bring it to the front.
                if (confirmDialog.getParent() == null) {
                    ui.addWindow(confirmDialog);
                }

                if (confirmDialog.isAttached()) {
                    confirmDialog.center();
                    confirmDialog.bringToFront();
                }
            }

            return true;
        }

        return false;
    }

    private void buildDialog() {
        confirmDialog.getIconLabel().setIcon(FontAwesome.WARNING);

        final VerticalLayout confirmLayout = confirmDialog.getContentLayout();
        final Label header = new Label("Do you want to leave this page?");
        final Label message = new Label("All unsaved data will be lost.");
        confirmLayout.addComponents(header, message);

        final Button okButton = confirmDialog.getOkButton();
        okButton.setCaption("Yes");
        okButton.addClickListener(new Button.ClickListener() {

            @Override
            public void buttonClick(final Button.ClickEvent event) {
                // The flag is cleared before navigating, so beforeViewChange lets the replayed
                // navigation through.
                dirty.set(false);
                confirmDialog.close();

                UiUtils.executeBeforeUnloadScript(ui, "return;");

                navigator.navigateTo(viewName);
            }
        });

        final Button cancelButton = confirmDialog.getCancelButton();
        // No listener is added for No here.
        cancelButton.setCaption("No");
    }
}
