/*
 * Builds an icon-only button that, when clicked, removes one topic subscription of one client from
 * the subscription store, handing the removal to a SubscriptionRemoveListener bound to the given
 * UI.
 */
package ui.buttons;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

import app.clientsession.SubscriptionStore2;

import controlcenter.ui.client.SubscriptionRemoveListener;

public class CancelButton extends Button {

    public CancelButton(final @NotNull SubscriptionStore2 subscriptionStore, final @NotNull String clientId, final @NotNull String topic, final @NotNull UI ui) {
        addClickListener(new SubscriptionRemoveListener(subscriptionStore, clientId, topic, ui));
        setIcon(FontAwesome.TIMES_CIRCLE);
        setStyleName("hmq-content-button-icon-only");
    }
}
