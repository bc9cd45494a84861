/*
 * Builds a client's subscription table and a form for adding a new subscription, all at
 * construction time. If the list is non-empty, the panel adds a header row and then one row per
 * subscription in list order; otherwise it shows a message. Header and data rows use the same
 * expand ratios, so their columns line up. The add form is always shown and hands its topic field,
 * QoS box and validation label to a SubscriptionButton, which, like each row's CancelButton,
 * receives the store and client id.
 */
package app.clientdetail;

import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import app.clientsession.SubscriptionStore2;
import app.ui.resources.ImageResources;
import ui.buttons.CancelButton;
import ui.buttons.SubscriptionButton;
import ui.popup.PopupWindow;
import layouts.StyledHorizontalLayout;
import app.client.Subscription;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Panel that displays client subscriptions and allows adding new subscriptions.
 * Responsible for:
 * <ul>
 *   <li>Displaying existing subscriptions</li>
 *   <li>Providing UI for unsubscribing</li>
 *   <li>Handling new subscription creation</li>
 * </ul>
 */
class SubscriptionsPanel extends VerticalLayout {
    private final List<Subscription> subscriptions;
    private final String clientId;
    private final SubscriptionStore2 client;
    private final DetailViewUtils detailView;

    /**
     * Creates a new subscriptions panel.
     *
     * @param subscriptions list of current subscriptions
     * @param clientId the client ID
     * @param client the subscription store client
     * @param detailView the detail view model
     */
    SubscriptionsPanel(
            final List<Subscription> subscriptions,
            final String clientId,
            final SubscriptionStore2 client,
            final DetailViewUtils detailView) {
        // The constructor only stores its arguments; buildLayout must run after them because it
        // reads every field.
        this.subscriptions = subscriptions;
        this.clientId = clientId;
        this.client = client;
        this.detailView = detailView;
        buildLayout();
    }

    /**
     * Builds the complete layout.
     */
    private void buildLayout() {
        setSpacing(false);
        setMargin(false);

        final HorizontalLayout subscriptionsLayout = new StyledHorizontalLayout();
        // This style is set on the panel itself, while the header row gets its own style below.
        setStyleName("hmq-client-subscriptions-table");

        // For an empty list no header row is added, but the add form below is still built.
        if (subscriptions.isEmpty()) {
            addComponent(new Label("No subscriptions are available currently"));
        } else {
            subscriptionsLayout.setSizeFull();
            subscriptionsLayout.setStyleName("hmq-client-subscriptions-table-head-row");
            subscriptionsLayout.setSpacing(false);
            subscriptionsLayout.setMargin(false);

            final Label emptyLabel = new Label();
            final Label topicLabel = new Label("Topic");
            final Label qosLabel = new Label("QoS");
            final Label unsubscribeLabel = new Label("Unsubscribe");

            subscriptionsLayout.addComponents(emptyLabel, topicLabel, qosLabel, unsubscribeLabel);
            // Ratios 0.05, 0.71, 0.12 and 0.12 sum to 1.0, so the icon, topic, QoS and unsubscribe
            // columns fill the full width.
            subscriptionsLayout.setExpandRatio(emptyLabel, 0.05f);
            subscriptionsLayout.setExpandRatio(topicLabel, 0.71f);
            subscriptionsLayout.setExpandRatio(qosLabel, 0.12f);
            subscriptionsLayout.setExpandRatio(unsubscribeLabel, 0.12f);

            addComponent(subscriptionsLayout);
            for (final Subscription subscription : subscriptions) {
                addSubscriptionRow(subscription);
            }
        }

        final Label addNewSubscriptionKeyLabel = new Label("Add Subscription to Client");
        addNewSubscriptionKeyLabel.setStyleName("hmq-key");

        final HorizontalLayout addNewLayout = new StyledHorizontalLayout();
        addNewLayout.setWidth(100.0f, Unit.PERCENTAGE);
        addNewLayout.setStyleName("hmq-client-subscriptions-add-new");
        addNewLayout.setSpacing(false);
        addNewLayout.setMargin(false);

        final TextField topicTextField = new TextField();
        topicTextField.setPlaceholder("Topic");
        topicTextField.setStyleName("hmq-round-input");

        final ComboBox<DetailViewUtils.QosLevel> qosComboBox = new ComboBox<>();
        // Offers exactly the three QoS levels; with no text input, no empty selection and a QoS 0
        // default, the box always holds a value.
        qosComboBox.setItems(DetailViewUtils.QosLevel.QOS_0, DetailViewUtils.QosLevel.QOS_1, DetailViewUtils.QosLevel.QOS_2);
        qosComboBox.setTextInputAllowed(false);
        qosComboBox.setEmptySelectionAllowed(false);
        qosComboBox.setValue(DetailViewUtils.QosLevel.QOS_0);
        qosComboBox.setStyleName("hmq-content-combobox");

        final Label validationLabel = new Label();
        validationLabel.setStyleName("hmq-invalid-field");
        validationLabel.addStyleName("hmq-client-detail-invalid-field");
        // The id always resolves to "topic-validation-0" for this form.
        validationLabel.setId("topic-validation-"+0);

        // The button receives the QoS box, store, topic field, client id and validation label,
        // with the two remaining arguments passed as null.
        final Button addSubscriptionButton = new SubscriptionButton(
                qosComboBox, client, topicTextField, null, clientId, validationLabel,null);

        addNewLayout.addComponents(topicTextField, qosComboBox, addSubscriptionButton);
        // The topic field takes nearly the full width of the add form, next to the fixed 170-pixel
        // QoS box and button.
        topicTextField.setWidth(99.0f, Unit.PERCENTAGE);
        qosComboBox.setWidth(170.0f, Unit.PIXELS);
        addSubscriptionButton.setWidth(170.0f, Unit.PIXELS);

        // An empty label is added first, followed by the heading, the input row and the validation
        // label.
        addComponents(new Label(), addNewSubscriptionKeyLabel, addNewLayout, validationLabel);
    }

    /**
     * Adds a subscription row to the panel.
     *
     * @param subscription the subscription to display
     */
    private void addSubscriptionRow(final Subscription subscription) {
        final HorizontalLayout subscriptionLayout = new StyledHorizontalLayout();
        subscriptionLayout.setWidth(100.0f, Unit.PERCENTAGE);
        subscriptionLayout.setStyleName("hmq-client-subscriptions-table-row");
        subscriptionLayout.setSpacing(false);
        subscriptionLayout.setMargin(false);

        final Label icon = new Label();
        final PopupWindow popupWindowTopic = detailView.createTextPopup("Topic", subscription.getTopic());
        // Topics longer than 75 characters are abbreviated with a "(show more)" popup link; an
        // 80-character topic shows its first 72 characters plus "...".
        final Component topicValueComponent = detailView.createLabelWithOptionalLink(
                subscription.getTopic().length() > 75,
                "(show more)",
                StringUtils.abbreviate(subscription.getTopic(), 75),
                popupWindowTopic);

        final Label qosLabel = detailView.createQosLabel(subscription);
        icon.setIcon(ImageResources.subscriptionIcon96);

        // The cancel button is bound to this row's topic, together with the store, client id and
        // the detail view's UI.
        final CancelButton cancelButton = new CancelButton(client, clientId, subscription.getTopic(), detailView.getUi());

        subscriptionLayout.addComponents(icon, topicValueComponent, qosLabel, cancelButton);
        // Uses the same ratios as the header row so each cell aligns under its heading.
        subscriptionLayout.setExpandRatio(icon, 0.05f);
        subscriptionLayout.setExpandRatio(topicValueComponent, 0.71f);
        subscriptionLayout.setExpandRatio(qosLabel, 0.12f);
        subscriptionLayout.setExpandRatio(cancelButton, 0.12f);

        addComponent(subscriptionLayout);
    }
}
