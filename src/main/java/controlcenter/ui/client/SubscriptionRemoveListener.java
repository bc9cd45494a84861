/*
 * Handles a per-topic unsubscribe button with a confirmation popup built once for the fixed client
 * id and topic. Clicking simply shows the popup. Confirming writes an audit entry, removes that
 * one subscription through the subscription store and reloads the page. The topic is shown
 * HTML-escaped inside an HTML label.
 */
package controlcenter.ui.client;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.html.HtmlEscapers;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import app.clientsession.SubscriptionStore2;
import audit.AuditLog;
import ui.popup.ConfirmWindow;

import net.logstash.logback.argument.StructuredArguments;

public class SubscriptionRemoveListener implements Button.ClickListener {

    private final @NotNull SubscriptionStore2 subscriptionManager;
    private final @NotNull String clientId;
    private final @NotNull String topic;
    private final @NotNull UI ui;
    private final @NotNull ConfirmWindow popUp;

    public SubscriptionRemoveListener(final @NotNull SubscriptionStore2 subscriptionManager,
                                      final @NotNull String clientId,
                                      final @NotNull String topic,
                                      final @NotNull UI ui) {
        this.subscriptionManager = subscriptionManager;
        this.clientId = clientId;
        this.topic = topic;
        this.ui = ui;
        // Each listener holds its own popup, so each pair of client id and topic has a separate
        // dialog.
        popUp = new ConfirmWindow(ui, "Unsubscribe?");
        buildContent();
    }

    @Override
    public void buttonClick(final @NotNull Button.ClickEvent event) {
        popUp.show();
    }

    private void buildContent() {
        final Button okButton = popUp.getOkButton();
        okButton.setCaption("Unsubscribe");
        okButton.setIcon(FontAwesome.CHECK);
        okButton.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(final @NotNull Button.ClickEvent event) {
                // The audit entry takes its UI from UI.getCurrent(), not from the stored field.
                // The topic fills the first placeholder and the clientId structured argument fills
                // the second.
                AuditLog.logUiEvent(UI.getCurrent(),
                        "Removed subscription on topic \"{}\" for client with id \"{}\"",
                        topic,
                        StructuredArguments.value("clientId", clientId));
                subscriptionManager.removeSubscription(clientId, topic);
                // The reload redraws the page after the removal call returns, so the removed
                // subscription no longer appears.
                ui.getPage().reload();
            }
        });

        final VerticalLayout layout = popUp.getContentLayout();
        layout.addComponent(new Label("Do you want to unsubscribe from this topic?<br/><br/>", ContentMode.HTML));
        // The label is in HTML mode, so the topic is escaped. A topic such as "a/<b>" is then
        // displayed literally instead of being read as markup.
        final Label subTopic = new Label("<b>Topic</b><br/>" + HtmlEscapers.htmlEscaper().escape(topic), ContentMode.HTML);
        subTopic.setStyleName("hmq-confirm-info");
        layout.addComponent(subTopic);
    }

    @VisibleForTesting
    @NotNull Window getPopUp() {
        return popUp;
    }
}
