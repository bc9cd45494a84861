/*
 * Horizontal bar that fills its container's full size and holds a cancel button on the left and an
 * OK button on the right.
 */
package ui.popup;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;

public class ConfirmButtonBar extends HorizontalLayout {

    public ConfirmButtonBar(final Button okButton,
                            final Button cancelButton) {
        setStyleName("hmq-confirm-buttons");
        setSizeFull();
        addComponents(cancelButton, okButton);
        setComponentAlignment(cancelButton,
                Alignment.MIDDLE_LEFT);
        setComponentAlignment(okButton,
                Alignment.MIDDLE_RIGHT);
    }
}
