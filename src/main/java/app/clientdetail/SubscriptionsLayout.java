/*
 * Shows a client's shared subscriptions as a table with a topic, a QoS and an unsubscribe button
 * per row, followed by a form for adding a new shared subscription. Each subscription topic is
 * parsed by SharedSubscriptionManager, and only those that parse to a shared subscription get a
 * row. The store and client id are handed to the subscribe and cancel buttons; this layout only
 * arranges them. The UI comes from the DetailViewUtils formatter.
 */
package app.clientdetail;

import app.core.UiUtils;

import app.clientsession.SharedSubscriptionManager;
import app.clientsession.SubscriptionStore2;

import app.ui.resources.ImageResources;

import app.client.Subscription;

import ui.buttons.CancelButton;
import ui.buttons.SubscriptionButton;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import layouts.StyledHorizontalLayout;

import java.util.List;

class SubscriptionsLayout extends VerticalLayout
{

    private final List<Subscription> subscriptions;
    private final DetailViewUtils formatter;
    private final String clientId;
    private final SubscriptionStore2 subscriptionStore;
    private final UI ui;
    /**
     * Passed only to each row's topic link; the add form and the unsubscribe buttons do not use
     * it.
     */
    private final boolean editable;
    private final SharedSubscriptionManager subscriptionParser;

    SubscriptionsLayout(final List<Subscription> subscriptions,
                        final String clientId,
                        final SubscriptionStore2 subscriptionStore,
                        final SharedSubscriptionManager subscriptionParser,
                        final DetailViewUtils formatter,
                        final boolean editable)
    {
        this.subscriptions = subscriptions;
        this.clientId = clientId;
        this.subscriptionStore = subscriptionStore;
        this.subscriptionParser = subscriptionParser;
        this.formatter = formatter;
        ui = formatter.getUi();
        this.editable = editable;
        buildTable();
    }

    private void buildTable()
    {

        final HorizontalLayout table = new StyledHorizontalLayout();
        setSpacing(false);
        setMargin(false);
        setStyleName("hmq-client-subscriptions-table");

        // An empty list shows only a message, but the add form below is built in both cases.
        if (subscriptions.isEmpty())
        {
            addComponent(new Label("No shared subscriptions are available currently"));
        }
        else
        {
            table.setSizeFull();
            table.setStyleName("hmq-client-subscriptions-table-head-row");
            table.setSpacing(false);
            table.setMargin(false);

            final Label iconLabel = new Label();
            final Label topicLabel = new Label("Topic");
            final Label sharedNameLabel = new Label("QoS");
            final Label unsubscribeLabel = new Label("Unsubscribe");

            table.addComponents(iconLabel, topicLabel, sharedNameLabel, unsubscribeLabel);

            // The ratios 0.05, 0.71, 0.12 and 0.12 sum to 1 and are repeated in each row, so the
            // columns line up.
            table.setExpandRatio(iconLabel, 0.05f);
            table.setExpandRatio(topicLabel, 0.71f);
            table.setExpandRatio(sharedNameLabel, 0.12f);
            table.setExpandRatio(unsubscribeLabel, 0.12f);

            addComponent(table);


            for (final Subscription subscription : subscriptions)
            {
                // Topics that parse to null are skipped, so the table can end up with a header and
                // no rows.
                final SharedSubscriptionManager.SharedSubscriptionRef sharedSubscriptionRef = SharedSubscriptionManager.parseSharedSubscription(subscription.getTopic());

                if (sharedSubscriptionRef == null)
                {
                    continue;
                }

                addSubscriptionRow(sharedSubscriptionRef, subscription);
            }

        }

        final Label addNewLabel = new Label("Add Shared Subscription to Client");
        addNewLabel.setStyleName("hmq-key");

        final HorizontalLayout addNewTable = new StyledHorizontalLayout();
        addNewTable.setWidth(100, Sizeable.Unit.PERCENTAGE);
        addNewTable.setStyleName("hmq-client-shared-subscriptions-add-new");
        addNewTable.setSpacing(false);
        addNewTable.setMargin(false);


        final TextField topic = new TextField();
        topic.setPlaceholder("Topic");
        topic.setStyleName("hmq-round-input");

        final TextField sharedName = new TextField();
        sharedName.setPlaceholder("Shared Name");
        sharedName.setStyleName("hmq-round-input");

        final ComboBox<DetailViewUtils.QosLevel> qos = new ComboBox<>();
        // Only QoS 0 and 1 are offered. Typing is disabled and an empty selection is not allowed,
        // so the box always holds a value, starting at QoS 0.
        qos.setItems(DetailViewUtils.QosLevel.QOS_0, DetailViewUtils.QosLevel.QOS_1);
        qos.setTextInputAllowed(false);
        qos.setEmptySelectionAllowed(false);
        qos.setValue(DetailViewUtils.QosLevel.QOS_0);
        qos.setStyleName("hmq-content-combobox");

        final Label topicValidationMessage = new Label();
        topicValidationMessage.setStyleName("hmq-invalid-field");
        topicValidationMessage.addStyleName("hmq-client-detail-invalid-field");
        topicValidationMessage.setId("topic-validation-1");

        final Label sharedNameValidationMessage = new Label();
        sharedNameValidationMessage.setStyleName("hmq-invalid-field");
        sharedNameValidationMessage.addStyleName("hmq-client-detail-invalid-field");
        sharedNameValidationMessage.setId("group-validation-0");

        final HorizontalLayout validationMessages = new StyledHorizontalLayout();
        validationMessages.addComponents(topicValidationMessage, sharedNameValidationMessage);
        validationMessages.setSizeFull();
        validationMessages.setStyleName("hmq-client-shared-subscriptions-add-new");
        validationMessages.setSpacing(false);
        validationMessages.setMargin(false);

        topicValidationMessage.setWidth(99f, Sizeable.Unit.PERCENTAGE);

        // The button is handed the three inputs, the store, the client id and both validation
        // labels. This layout attaches no click handling of its own.
        final Button subscribe = new SubscriptionButton(qos, subscriptionStore, topic, sharedName, clientId, topicValidationMessage, sharedNameValidationMessage);
        addNewTable.addComponents(topic, sharedName, qos, subscribe);
        topic.setWidth(99f, Sizeable.Unit.PERCENTAGE);

        // The topic field takes the remaining width, while the other three controls have fixed
        // pixel widths.
        sharedName.setWidth(300, Sizeable.Unit.PIXELS);
        qos.setWidth(170, Sizeable.Unit.PIXELS);
        subscribe.setWidth(170, Sizeable.Unit.PIXELS);

        // The empty label adds a spacer row before the form title.
        addComponents(new Label(), addNewLabel, addNewTable, validationMessages);
    }

    private void addSubscriptionRow(final SharedSubscriptionManager.SharedSubscriptionRef subscription, final Subscription inspectedSubscription)
    {
        final HorizontalLayout row = new StyledHorizontalLayout();
        row.setWidth(100, Sizeable.Unit.PERCENTAGE);
        row.setStyleName("hmq-client-subscriptions-table-row");
        row.setSpacing(false);
        row.setMargin(false);


        final Label icon = new Label();
        // The displayed topic is rebuilt from the parsed group and filter as
        // "$share/group/filter". For example, group g1 and filter a/b give "$share/g1/a/b".
        final String sharedTopic = "$share/" + subscription.group() + "/" + subscription.filter();
        final Component link = UiUtils.createSubscriptionLink(editable, sharedTopic, 80, true);
        final Label qos = formatter.createQosLabel(inspectedSubscription);
        icon.setIcon(ImageResources.sharedSubscriptionIcon);

        // Unsubscribing uses the subscription's original topic string, not the rebuilt one.
        final CancelButton unSubBtn = new CancelButton(subscriptionStore, clientId, inspectedSubscription.getTopic(), ui);


        row.addComponents(icon, link, qos, unSubBtn);

        row.setExpandRatio(icon, 0.05f);
        row.setExpandRatio(link, 0.71f);
        row.setExpandRatio(qos, 0.12f);
        row.setExpandRatio(unSubBtn, 0.12f);

        addComponent(row);
    }
}
