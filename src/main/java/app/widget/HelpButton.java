/*
 * Question-mark button that opens a help popup for a topic. The popup window is built once in the
 * constructor and reused: each click centres it, adds it to the UI and brings it to the front.
 * Callers fill the popup after construction through addLines, addEntries or getContentLayout.
 * Because the window holds the same contentLayout, content added later still appears on the next
 * click.
 */
package app.widget;

import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import ui.buttons.CloseWindowButton;
import ui.popup.PopupWindow;

import java.util.Map;

public class HelpButton extends Button {

    private final Window popup;
    private final VerticalLayout popupLayout;
    private final VerticalLayout contentLayout;
    private final String topic;

    private final UI ui;

    public HelpButton(final String topic, final UI ui) {
        super(FontAwesome.QUESTION_CIRCLE);
        this.ui = ui;
        this.setStyleName("hmq-help-icon");
        this.topic = topic;
        // Both layouts must exist before createPopup runs, since it configures and places them.
        this.popupLayout = new StyledVerticalLayout();
        this.contentLayout = new StyledVerticalLayout();
        this.popup = createPopup();

        addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final ClickEvent event) {
                popup.center();
                ui.addWindow(popup);
                popup.bringToFront();
            }
        });
    }

    @NotNull
    private Window createPopup() {
        final Window window = new PopupWindow(ui);

        popupLayout.setSpacing(true);
        popupLayout.setMargin(false);
        popupLayout.setStyleName("hmq-popup-layout");

        HorizontalLayout titleLayout = new StyledHorizontalLayout();
        titleLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        titleLayout.setStyleName("hmq-popup-title");
        titleLayout.setSpacing(false);
        titleLayout.setMargin(false);

        final Label icon = new Label();
        icon.setIcon(FontAwesome.QUESTION_CIRCLE);
        icon.setStyleName("hmq-clients-help-head");

        final Label label = new Label("Help: " + topic);
        label.setStyleName("hmq-clients-help-head");

        // Two buttons close the same window, one in the title row and one placed bottom-right in
        // the footer.
        final CloseWindowButton headerCloseButton = new CloseWindowButton(window, true, "OK");
        final CloseWindowButton footerCloseButton = new CloseWindowButton(window, false, "OK");

        titleLayout.addComponents(icon, label, headerCloseButton);

        contentLayout.setSizeFull();
        contentLayout.setSpacing(true);
        contentLayout.setMargin(false);
        contentLayout.setStyleName("hmq-popup-content");

        // The order here is the visual order: title row, content, then the footer close button.
        popupLayout.addComponents(titleLayout, contentLayout, footerCloseButton);
        popupLayout.setComponentAlignment(footerCloseButton, Alignment.BOTTOM_RIGHT);

        window.setContent(popupLayout);

        return window;
    }

    /**
     * Each string becomes one HTML label, appended after any existing content in argument order.
     * An empty call adds nothing.
     */
    public void addLines(final String... strings) {
        for (String s : strings) {
            final Label label = new Label(s, ContentMode.HTML);
            label.setStyleName("hmq-clients-help-text");
            contentLayout.addComponent(label);
        }
    }

    /**
     * Each key becomes an HTML label and its value an extra style name; an empty value keeps only
     * the base text style. Labels are added in the map's key iteration order, so a map without a
     * defined order gives no fixed order.
     */
    public void addEntries(final Map<String, String> stringToStyle) {
        for (String s : stringToStyle.keySet()) {
            final String style = stringToStyle.get(s);
            final Label label = new Label(s, ContentMode.HTML);
            label.setStyleName("hmq-clients-help-text");
            if (!style.isEmpty()) {
                label.addStyleName(style);
            }
            contentLayout.addComponent(label);
        }
    }

    /**
     * @return the content of the popup
     */
    public VerticalLayout getContentLayout() {
        return contentLayout;
    }

    @VisibleForTesting
    Window getPopup() {
        return popup;
    }

}
