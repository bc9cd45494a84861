/*
 * Builds the restrictions and proxy-protocol panel of a client's detail view from one
 * ClientDetails snapshot. The constructor reads the session ref, the connection config and the
 * connection details from the snapshot. Each is left null when the session info or the connection
 * state is absent. The constructor then builds the whole layout at once, so every field must be
 * set before buildContent runs. The restrictions section is always added. The proxy section is
 * added only when PermissionChecks.canSeeIp allows it for the current user and this client id.
 */
package app.clientdetail;

import app.controlcenter.ControlCenterService;
import app.core.UiUtils;
import auth.PermissionChecks;
import clients.ClientDetails;
import clients.Config;
import session.SessionRef;
import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import java.text.NumberFormat;
import org.apache.commons.lang3.StringUtils;
import clients.ConnectionDetails;
import ui.popup.PopupWindow;

/**
 * The fields below are read only while the constructor builds the layout; nothing rebuilds it
 * afterwards.
 */
class ClientConnectionInfo extends VerticalLayout {

    /**
     * Queue limits of the session, or null when the snapshot has no session info; they supply the
     * queue size and drop strategy rows.
     */
    private final SessionRef queueLimits;
    /**
     * Connection config, or null when there is no connection state; it is read only behind a
     * limitsAvailable check.
     */
    private final Config connectionInfo;
    /**
     * Used only for the client id in the TLV popup caption; when it is null a generic caption is
     * used.
     */
    private final ConnectionDetails clientIdentity;
    /**
     * True only when a connection state exists and reports itself available. It decides whether
     * the traffic and message size rows and the proxy details are shown, and it is passed to the
     * restrictions help.
     */
    private final boolean limitsAvailable;
    /**
     * Passed with clientId to the IP permission check that decides whether the proxy section
     * appears.
     */
    private final ControlCenterService currentUser;
    private final String clientId;
    /**
     * Taken from detailViewUtils and used for the queue size count.
     */
    private final NumberFormat numberFormat;
    private final DetailViewUtils detailViewUtils;


    ClientConnectionInfo(
            final @NotNull ClientDetails clientDetails,
            final @NotNull DetailViewUtils detailViewUtils,
            final @NotNull ControlCenterService currentUser,
            final @NotNull String clientId) {

        // A missing session info leaves this field and clientIdentity null instead of throwing.
        this.queueLimits =
                clientDetails.getSessionInfo() != null ?
                        clientDetails.getSessionInfo().getQueueLimits() : null;

        this.connectionInfo =
                clientDetails.getConnectionState() != null ?
                        clientDetails.getConnectionState().getConfig() : null;

        this.clientIdentity =
                clientDetails.getSessionInfo() != null ?
                        clientDetails.getSessionInfo().getSessionRef() : null;

        // Short-circuit evaluation keeps isAvailable from being called on a null connection state.
        this.limitsAvailable =
                clientDetails.getConnectionState() != null &&
                clientDetails.getConnectionState().isAvailable();

        this.detailViewUtils = detailViewUtils;

        this.numberFormat =
                detailViewUtils.getNumberFormat();

        this.currentUser = currentUser;
        this.clientId = clientId;

        // Runs last because the layout reads every field assigned above; calling it earlier would
        // read unset values.
        buildContent();
    }

    private void buildContent() {

        setSpacing(true);
        setMargin(false);

        // The proxy section shows source and destination addresses with ports, so only it is gated
        // per user and client.
        final VerticalLayout queueInfoLayout = createRestrictionsLayout();
        addComponent(queueInfoLayout);
        if (PermissionChecks.canSeeIp(currentUser, clientId)) {
            final VerticalLayout proxyInfo = createProxyLayout();
            addComponent(proxyInfo);
        }
    }

    private @NotNull VerticalLayout createRestrictionsLayout() {

        final VerticalLayout restrictionLayout = new StyledVerticalLayout();
        restrictionLayout.setSpacing(false);
        restrictionLayout.setMargin(false);

        final HorizontalLayout restrictionTitleLayout = new StyledHorizontalLayout();
        restrictionTitleLayout.setStyleName("hmq-info-heading");
        restrictionTitleLayout.setSpacing(false);
        restrictionTitleLayout.setMargin(false);

        final Label statusLabel = new Label("Restrictions");
        // The help content depends on whether the limits are available.
        final Component helpButton =
                detailViewUtils.buildClientRestrictionsHelp(limitsAvailable);
        restrictionTitleLayout.addComponents(statusLabel, helpButton);
        restrictionLayout.addComponent(restrictionTitleLayout);

        addRestrictionRows(restrictionLayout);

        return restrictionLayout;
    }

    /**
     * Appends key and value labels as alternating children, so the layout reads key, value, key,
     * value. The queue rows start as "Not Set" and are overwritten only when queueLimits exists.
     * When limitsAvailable is false only the two queue rows are added.
     */
    private void addRestrictionRows(
            final VerticalLayout restrictionLayout) {

        final Label maxInboundTrafficKey =
                new Label("Maximum Bytes per Second Inbound");
        final Label maxOutboundTrafficKey =
                new Label("Maximum Bytes per Second Outbound");
        final Label maxMessageSizeKey =
                new Label("Maximum Message Size");
        final Label maxQueueSizeKey =
                new Label("Maximum Message Queue Size");
        final Label dropStrategyKey =
                new Label("Drop Strategy for Queued Messages");

        maxInboundTrafficKey.setStyleName("hmq-key");
        maxOutboundTrafficKey.setStyleName("hmq-key");
        maxMessageSizeKey.setStyleName("hmq-key");
        maxQueueSizeKey.setStyleName("hmq-key");
        dropStrategyKey.setStyleName("hmq-key");

        final Label maxQueueSizeValue = new Label("Not Set");
        final Label dropStrategyValue = new Label("Not Set");
        maxQueueSizeValue.setStyleName("hmq-value");
        dropStrategyValue.setStyleName("hmq-value");

        final Label maxInboundTrafficValue;
        final Label maxOutboundTrafficValue;
        final Label maxMessageSizeValue;

        if (queueLimits != null) {
            maxQueueSizeValue.setValue(
                    numberFormat.format(queueLimits.getExpiryInterval()) + " Messages");

            // Turns the enum constant name into readable text. For example, a constant named
            // DROP_OLDEST becomes "drop_oldest", then "drop oldest", then "Drop oldest".
            dropStrategyValue.setValue(
                    StringUtils.capitalize(
                            queueLimits.getConnection().name().toLowerCase().replace('_', ' ')));
        }

        if (limitsAvailable) {
            // Zero or negative limits read "Unlimited"; positive ones go through
            // UiUtils.formatBytes.
            maxInboundTrafficValue = new Label(
                    connectionInfo.getMaxBytesPerSecondInbound() > 0 ?
                            UiUtils.formatBytes(connectionInfo.getMaxBytesPerSecondInbound()) : "Unlimited");

            maxOutboundTrafficValue = new Label(
                    connectionInfo.getMaxBytesPerSecondOutbound() > 0 ?
                            UiUtils.formatBytes(connectionInfo.getMaxBytesPerSecondOutbound()) : "Unlimited");

            // Message size follows the same rule, but a non-positive value reads "Not Set" instead
            // of "Unlimited".
            maxMessageSizeValue = new Label(
                    connectionInfo.getMaxMessageSize() > 0 ?
                            UiUtils.formatBytes(connectionInfo.getMaxMessageSize()) : "Not Set");

            maxInboundTrafficValue.setStyleName("hmq-value");
            maxOutboundTrafficValue.setStyleName("hmq-value");
            maxMessageSizeValue.setStyleName("hmq-value");

            // The pairs are added in a fixed order, and the queue rows come last in both branches.
            restrictionLayout.addComponents(
                    maxInboundTrafficKey, maxInboundTrafficValue,
                    maxOutboundTrafficKey, maxOutboundTrafficValue,
                    maxMessageSizeKey, maxMessageSizeValue,
                    maxQueueSizeKey, maxQueueSizeValue,
                    dropStrategyKey, dropStrategyValue);
        } else {
            restrictionLayout.addComponents(
                    maxQueueSizeKey, maxQueueSizeValue,
                    dropStrategyKey, dropStrategyValue);
        }
    }

    /**
     * Builds the Proxy Protocol section: a heading with a help button, then either a single notice
     * or the detail rows.
     */
    private @NotNull VerticalLayout createProxyLayout() {

        final VerticalLayout proxyLayout = new StyledVerticalLayout();
        proxyLayout.setStyleName("hmq-sub-info");
        proxyLayout.setSpacing(false);
        proxyLayout.setMargin(false);

        final HorizontalLayout proxyTitleLayout = new StyledHorizontalLayout();
        proxyTitleLayout.setStyleName("hmq-info-heading");
        proxyTitleLayout.setSpacing(false);
        proxyTitleLayout.setMargin(false);

        final Label statusLabel = new Label("Proxy Protocol");
        final Component helpButton = detailViewUtils.buildProxyProtocolHelp();
        proxyTitleLayout.addComponents(statusLabel, helpButton);
        proxyLayout.addComponent(proxyTitleLayout);

        // The order of the || operands matters: connectionInfo is touched only once
        // limitsAvailable is known to be true.
        if (!limitsAvailable ||
                !connectionInfo.hasProxyInfo()) {

            final Label warning = new Label("No Proxy Information Available");
            warning.setStyleName("hmq-key");
            proxyLayout.addComponent(warning);
        } else {

            addProxyRows(proxyLayout);
        }

        return proxyLayout;
    }

    /**
     * Shows source and destination as address:port, and a TLV row that links to a popup.
     */
    private void addProxyRows(final @NotNull VerticalLayout proxyLayout) {

        final Label sourceLabel = new Label("Source IP/Port");
        final Label destinationLabel = new Label("Destination IP/Port");
        final Label tlvsLabel = new Label("Additional TLVs");

        sourceLabel.setStyleName("hmq-key");
        destinationLabel.setStyleName("hmq-key");
        tlvsLabel.setStyleName("hmq-key");

        final Label sourceValue = new Label(connectionInfo.getSourceAddress() + ":" + connectionInfo.getSourcePort());
        final Label destinationValue = new Label(connectionInfo.getDestinationAddress() + ":" + connectionInfo.getDestinationPort());
        // A null TLV collection and an empty one both count as absent. The null check must come
        // first, or size() would be called on null.
        final boolean tlvsPresent =
                connectionInfo.getTlvs() != null &&
                        connectionInfo.getTlvs().size() != 0;
        final String tlvsPresentTxt = tlvsPresent
                ? "Present"
                : "Not Present";

        final PopupWindow popup = detailViewUtils.createTlvPopup(connectionInfo.getTlvs());
        final String information;
        // With a client id of abc the caption reads: Inspected proxy protocol TLVs for client with
        // id "abc".
        if (clientIdentity != null) {
            information = "Inspected proxy protocol TLVs for client with id \"" + clientIdentity.getClientId() + "\"";
        } else {
            information = "Inspected proxy protocol TLVs";
        }

        // Presence, link text, status text, popup and caption are all handed to detailViewUtils,
        // which returns the value component.
        final Component tlvsValue = detailViewUtils.createLinkedValueComponent(
                tlvsPresent,
                "(show TLVs)",
                tlvsPresentTxt,
                popup,
                information);

        sourceValue.setStyleName("hmq-value");
        destinationValue.setStyleName("hmq-value");
        tlvsValue.setStyleName("hmq-value");

        proxyLayout.addComponents(
                sourceLabel, sourceValue,
                destinationLabel, destinationValue,
                tlvsLabel, tlvsValue);
    }
}
