/*
 * Modal confirmation popup whose layout is a title bar, an empty content area and a cancel/OK
 * button bar stacked vertically. The constructor creates every component before buildLayout, which
 * only styles and assembles them. Callers fill the content through getContentLayout, attach
 * confirmation behaviour through getOkButton, and then display the window with the inherited show
 * method.
 */
package ui.popup;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import ui.buttons.CloseWindowButton;

/**
 * Popup window for obtaining confirmation.
 * <p>
 * Consists of a title bar with a {@link FontAwesome#QUESTION_CIRCLE} icon
 * and a title, followed by the main content.
 * <p>
 * At the bottom are two buttons:
 * <li> OK for confirming
 * <li> Cancel for cancelling
 */
public class ConfirmWindow extends PopupWindow {

    private final VerticalLayout root;

    private final Label iconLabel;
    private final Label titleLabel;
    private final Button closeButton;

    private final VerticalLayout contentLayout;

    private final Button okButton;
    private final Button cancelButton;
    private final ConfirmButtonBar buttonBar;

    private static final String OK_CAPTION = "OK",
            CANCEL_CAPTION = "Cancel";

    public ConfirmWindow(final UI ui,
                         final String title) {
        super(ui);
        addStyleName("hmq-confirm-window");
        root = new StyledVerticalLayout();
        iconLabel = new Label();
        titleLabel = new Label(title);
        // The title-bar close button has no caption; the cancel button below is built from the
        // same class with a different flag and the Cancel caption.
        closeButton = new CloseWindowButton(this, true, null);
        contentLayout = new StyledVerticalLayout();
        // Plain button with no click listener attached here, unlike the cancel button, so OK does
        // nothing until a caller adds one.
        okButton = new Button(OK_CAPTION);
        cancelButton = new CloseWindowButton(this, false, CANCEL_CAPTION);
        buttonBar = new ConfirmButtonBar(okButton, cancelButton);
        buildLayout();
    }

    private void buildLayout() {
        root.setStyleName("hmq-popup-layout");
        root.setSpacing(true);
        final HorizontalLayout titleBar = buildTitleBar();
        contentLayout.setStyleName("hmq-popup-content");
        styleButtons();
        // Layout assembly
        root.addComponent(titleBar);
        root.addComponent(contentLayout);
        root.addComponent(buttonBar);

        // Add the whole thing to the window.
        setContent(root);
    }

    private @NotNull HorizontalLayout buildTitleBar() {
        final HorizontalLayout titleBar = new StyledHorizontalLayout();
        titleBar.setWidth(100, Unit.PERCENTAGE);
        titleBar.setStyleName("hmq-popup-title");
        // Both labels share the help-head style, and the close button is added last in the bar.
        iconLabel.setIcon(FontAwesome.QUESTION_CIRCLE);
        iconLabel.setStyleName("hmq-clients-help-head");
        titleLabel.setStyleName("hmq-clients-help-head");
        titleBar.addComponents(iconLabel, titleLabel, closeButton);
        return titleBar;
    }

    private void styleButtons() {
        okButton.addStyleName("hmq-content-button");
        okButton.addStyleName("hmq-confirm-yes");
        okButton.setIcon(FontAwesome.CHECK);
        // setStyleName replaces any style names already on the cancel button before the two below
        // are added, whereas the OK button keeps its existing styles through addStyleName.
        cancelButton.setStyleName("hmq-content-button");
        cancelButton.addStyleName("hmq-confirm-no");
        cancelButton.setIcon(FontAwesome.TIMES);
    }

    public Label getIconLabel() {
        return iconLabel;
    }

    public VerticalLayout getContentLayout() {
        return contentLayout;
    }

    public Button getOkButton() {
        return okButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public ConfirmButtonBar getButtonBar() {
        return buttonBar;
    }

    public Label getTitleLabel() {
        return titleLabel;
    }

    public Button getCloseButton() {
        return closeButton;
    }
}
