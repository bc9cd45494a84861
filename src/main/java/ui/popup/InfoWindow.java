/*
 * Modal message popup with the same structure as the confirmation window. Here the message itself
 * sits in the title bar beside an info icon, and the bottom bar holds a single OK button. The
 * constructor creates all components, then buildLayout styles and stacks the title bar, an empty
 * content layout and the button bar. Callers may add further content through getContentLayout
 * before showing the window.
 */
package ui.popup;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import ui.buttons.CloseWindowButton;

/**
 * Popup window that displays information with a single OK button.
 */
public class InfoWindow extends PopupWindow {

    private static final String OK_CAPTION = "OK";

    private final @NotNull VerticalLayout root;

    private final @NotNull Label iconLabel;
    private final @NotNull Label messageLabel;
    private final @NotNull Button closeButton;

    private final @NotNull VerticalLayout contentLayout;

    private final @NotNull Button okButton;
    private final @NotNull HorizontalLayout buttonBar;

    public InfoWindow(final @NotNull UI ui,
                      final @NotNull String message) {
        super(ui);
        addStyleName("hmq-confirm-window");
        root = new StyledVerticalLayout();
        iconLabel = new Label();
        messageLabel = new Label(message);
        // The title close button and the OK button come from the same class and differ only in the
        // flag and caption passed.
        closeButton = new CloseWindowButton(this, true, null);
        contentLayout = new StyledVerticalLayout();
        okButton = new CloseWindowButton(this, false, OK_CAPTION);
        // A plain HorizontalLayout is used here because, unlike ConfirmButtonBar, it holds only
        // one button.
        buttonBar = new HorizontalLayout();
        buildLayout();
    }

    private void buildLayout() {
        root.setStyleName("hmq-popup-layout");
        root.setSpacing(true);
        final HorizontalLayout titleBar = buildTitleBar();
        contentLayout.setStyleName("hmq-popup-content");
        // Button bar
        buttonBar.setStyleName("hmq-confirm-buttons");
        buttonBar.setSizeFull();
        buttonBar.addComponents(okButton);
        // The lone OK button is aligned to the right, the same place the confirm dialog puts its
        // OK button.
        buttonBar.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);
        styleOkButton();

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
        iconLabel.setIcon(FontAwesome.INFO_CIRCLE);
        iconLabel.setStyleName("hmq-clients-help-head");
        // The message gets the heading style, so it is displayed in the title bar rather than as
        // body text.
        messageLabel.setStyleName("hmq-clients-help-head");
        titleBar.addComponents(iconLabel, messageLabel, closeButton);
        return titleBar;
    }

    private void styleOkButton() {
        // setStyleName clears any style names the button already has. The button then takes the
        // same no-style class as the confirm dialog's cancel button.
        okButton.setStyleName("hmq-content-button");
        okButton.addStyleName("hmq-confirm-no");
        okButton.setIcon(FontAwesome.CHECK);
    }

    public @NotNull Label getIconLabel() {
        return iconLabel;
    }

    public @NotNull VerticalLayout getContentLayout() {
        return contentLayout;
    }

    public @NotNull Button getOkButton() {
        return okButton;
    }

    public @NotNull Label getMessageLabel() {
        return messageLabel;
    }

    public @NotNull Button getCloseButton() { return closeButton; }

    public @NotNull HorizontalLayout getButtonBar() {
        return buttonBar;
    }
}
