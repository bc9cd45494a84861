/*
 * Builds an Add Subscription button that, on click, reads the QoS and topic fields, validates
 * them, adds a plain or shared subscription for one client to the subscription store, then reloads
 * the page. Whether the subscription is shared depends only on whether a shared-group field was
 * passed in. A validation failure marks the offending field invalid, focuses it and returns before
 * anything is logged or stored.
 */
package ui.buttons;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;

import app.clientdetail.DetailViewUtils.QosLevel;

import app.clientsession.SubscriptionStore2;

import qos.Qos;

import app.client.Subscription;

import audit.AuditLog;

import app.runtime.SharedSubscriptionParser;

import net.logstash.logback.argument.StructuredArguments;

public class SubscriptionButton extends Button {

    public SubscriptionButton(final @NotNull ComboBox qosSelector,
                              final @NotNull SubscriptionStore2 subscriptionStore,
                              final @NotNull TextField topicField,
                              final @Nullable TextField sharedGroupField,
                              final @NotNull String clientId,
                              final @NotNull Label topicLabel,
                              final @Nullable Label sharedGroupLabel) {
        super("Add Subscription");
        setIcon(FontAwesome.PLUS_CIRCLE);
        setStyleName("hmq-content-button");

        addClickListener(new ClickListener() {
            @Override
            public void buttonClick(final @NotNull ClickEvent event) {
                // The selector's value is cast to QosLevel, so it must hold one of its constants.
                final Qos qos = QosLevel.toMqttQos((QosLevel) qosSelector.getValue());
                final String topic = topicField.getValue();
                // The topic is checked first, so an invalid topic stops the click even when the
                // shared group is also invalid.
                if (!validateTopicField(topic, topicLabel, topicField)) {
                    return;
                }
                final UI ui = getUI();
                if (sharedGroupField == null) {

                    final Subscription subscription = new Subscription(topic, qos);
                    // The audit entry is written before the store call, so it exists even if
                    // adding the subscription fails.
                    AuditLog.logUiEvent(ui, "Added subscription with topic \"{}\" and qos {} for client with id \"{}\"", topic, qos.getValue(), StructuredArguments.value("clientId", clientId));
                    subscriptionStore.addSubscription(clientId, subscription);
                } else {
                    final String sharedGroup = sharedGroupField.getValue();
                    if (!validateSharedGroup(sharedGroupField, sharedGroupLabel, sharedGroup)) {
                        return;
                    }
                    // Example: group g1 and topic a/b give $share/g1/a/b; groups that are empty or
                    // contain a slash were already rejected, since they would break this layout.
                    final String sharedTopic = "$share/" + sharedGroup + "/" + topic;
                    AuditLog.logUiEvent(ui, "Added shared subscription with topic \"{}\" and qos {} for client with id \"{}\"", sharedTopic, qos.getValue(), StructuredArguments.value("clientId", clientId));
                    final Subscription sharedSubscription = new Subscription(sharedTopic, qos);
                    subscriptionStore.addSubscription(clientId, sharedSubscription);
                }
                // Both branches end in a full page reload.
                ui.getPage().reload();
            }
        });
    }

    private boolean validateTopicField(final String topic, final Label topicLabel, final TextField textField) {
        if (!validateTopic(topic, topicLabel)) {
            textField.addStyleName("hmq-invalid-input");
            textField.focus();
            return false;
        } else {
            textField.removeStyleName("hmq-invalid-input");
            // A valid topic clears any earlier error message from the label.
            topicLabel.setValue("");
            return true;
        }
    }

    private boolean validateSharedGroup(final @NotNull TextField sharedGroupField, final @Nullable Label sharedGroupLabel, final String sharedGroup) {
        // The label is optional, so a message is shown only when it is present, while the field is
        // marked and focused either way; on success the label is left unchanged.
        if (sharedGroup.isEmpty()) {
            if (sharedGroupLabel != null) {
                sharedGroupLabel.setValue("Shared Group may not be empty !");
            }
            sharedGroupField.addStyleName("hmq-invalid-input");
            sharedGroupField.focus();
            return false;
        } else if (sharedGroup.contains("/")) {
            if (sharedGroupLabel != null) {
                sharedGroupLabel.setValue("Shared Group must not contain a '/' !");
            }
            sharedGroupField.addStyleName("hmq-invalid-input");
            sharedGroupField.focus();
            return false;
        } else {
            sharedGroupField.removeStyleName("hmq-invalid-input");
            return true;
        }
    }

    private boolean validateTopic(final @NotNull String topic, final @NotNull Label label) {
        // SharedSubscriptionParser.isValidTopic decides validity; the label is written only on
        // failure.
        if (!SharedSubscriptionParser.isValidTopic(topic)) {
            label.setValue("Topic not valid !");
            return false;
        }
        return true;
    }
}
