/*
 * Renders the Session block of a client's detail page from one ConnectionDetails object, as key
 * and value labels under a header with a help button. The getCleanStart flag switches the
 * timestamp label between connected and disconnected, and decides whether a remaining-expiry row
 * is added. Numbers are formatted with the NumberFormat taken from the shared DetailViewUtils.
 */
package app.clientdetail;

import app.core.UiUtils;

import app.widget.HelpButton;

import clients.ConnectionDetails;

import ui.popup.PopupWindow;

import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import layouts.StyledHorizontalLayout;

import java.text.NumberFormat;

import org.apache.commons.lang3.StringUtils;

class SessionInfoLayout extends VerticalLayout
{

    private final ConnectionDetails sessionDetails;
    private final DetailViewUtils formatter;
    private final NumberFormat numberFormat;

    SessionInfoLayout(final ConnectionDetails sessionDetails, final DetailViewUtils formatter)
    {
        this.sessionDetails = sessionDetails;
        this.formatter = formatter;
        this.numberFormat = formatter.getNumberFormat();

        setSpacing(false);
        setMargin(false);

        buildSessionInfo();
    }

    private void buildSessionInfo()
    {
        final HorizontalLayout header = new StyledHorizontalLayout();
        header.setStyleName("hmq-info-heading");
        header.setSpacing(false);
        header.setMargin(false);

        final Label label = new Label("Session");
        final HelpButton help = formatter.buildSessionHelp();
        header.addComponents(label, help);
        addComponent(header);

        final Label clientIdLabel = new Label("Client ID");
        final Label sessionCreatedAtLabel = new Label("Session Created At");
        // getCleanStart true labels the timestamp "Connected Since"; false labels it "Disconnected
        // Since".
        final Label connectedSinceLabel = new Label(sessionDetails.getCleanStart() ? "Connected Since" : "Disconnected Since");
        final Label sessionExpiryLabel = new Label("Session Expiry Interval");
        final Label sessionExpiresInLabel = new Label("Session Expires In");
        final Label messageQueueSizeLabel = new Label("Message Queue Size");

        clientIdLabel.setStyleName("hmq-key");
        sessionCreatedAtLabel.setStyleName("hmq-key");
        connectedSinceLabel.setStyleName("hmq-key");
        sessionExpiryLabel.setStyleName("hmq-key");
        sessionExpiresInLabel.setStyleName("hmq-key");
        messageQueueSizeLabel.setStyleName("hmq-key");

        final String clientId = sessionDetails.getClientId();
        final PopupWindow popup = formatter.createTextPopup("Client Identifier", clientId);
        // Client ids longer than 20 characters are abbreviated, with a "(show more)" popup link.
        final Component clientIdValueComponent = formatter.createLabelWithOptionalLink(
                clientId.length() > 20, "(show more)",
                StringUtils.abbreviate(clientId, 20), popup);

        // Zero or negative timestamps show "Not Present". The created-at row is added to the
        // layout but hidden right after.
        final Label sessionCreatedValue = new Label(sessionDetails.getSessionExpiry() > 0 ? UiUtils.formatDateTime(sessionDetails.getSessionExpiry()) : "Not Present");
        final Label connectedSinceValue = new Label(sessionDetails.getMessageExpiry() > 0 ? UiUtils.formatDateTime(sessionDetails.getMessageExpiry()) : "Not Present");
        sessionCreatedAtLabel.setVisible(false);
        sessionCreatedValue.setVisible(false);

        // The value shown as Session Expiry Interval comes from getWillDelay and is read as
        // seconds.
        final long expiryInterval = sessionDetails.getWillDelay();
        final Label sessionExpiryValue = new Label(numberFormat.format(expiryInterval) +
                " Seconds");

        // Remaining time estimated from the elapsed time since the state change
        final long expiresInTime = expiryInterval - ((System.currentTimeMillis() - sessionDetails.getMessageExpiry()) / 1000);
        // With an interval of 3600 and a timestamp 600000 ms in the past, this gives 3600 - 600 =
        // 3000 Seconds. Integer division drops partial seconds, and the result turns negative once
        // the interval has passed.
        final Label expiresInValue = new Label(numberFormat.format(expiresInTime) + " Seconds");

        // The value shown as Message Queue Size comes from getKeepAlive.
        final long maxSize = sessionDetails.getKeepAlive();
        final Label messageQueueTableValue = new Label(numberFormat.format(maxSize) +
                " Messages");

        sessionCreatedValue.setStyleName("hmq-value");
        connectedSinceValue.setStyleName("hmq-value");
        sessionExpiryValue.setStyleName("hmq-value");
        expiresInValue.setStyleName("hmq-value");
        messageQueueTableValue.setStyleName("hmq-value");

        addComponents(
                clientIdLabel, clientIdValueComponent,
                sessionCreatedAtLabel, sessionCreatedValue,
                connectedSinceLabel, connectedSinceValue);

        // The remaining-expiry row appears only when getCleanStart is false.
        if (!sessionDetails.getCleanStart())
        {
            addComponents(sessionExpiresInLabel, expiresInValue);
        }

        addComponents(
                        sessionExpiryLabel, sessionExpiryValue,
                        messageQueueSizeLabel, messageQueueTableValue);

    }
}
