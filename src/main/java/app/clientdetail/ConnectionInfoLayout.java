/*
 * Renders the Connection block of a client's detail page as alternating key and value labels. The
 * constructor pulls the connection config and its success flag, plus the session result, out of
 * the ClientDetails and then builds the header. The header picks one of three outcomes: full
 * details, a load warning, or a no-information note. IP, username and password are masked with
 * asterisks unless the permission checks allow them for the given scope, and the password can be
 * opened only when the view is not restricted.
 */
package app.clientdetail;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import clients.ClientDetails;
import clients.Config;
import clients.ConnectionDetails;

import app.controlcenter.ControlCenterService;

import auth.PermissionChecks;

import layouts.StyledHorizontalLayout;

import ui.popup.PopupWindow;

import java.text.NumberFormat;

import org.apache.commons.lang3.StringUtils;

class ConnectionInfoLayout extends VerticalLayout
{

    private final ConnectionDetails listenerDetails;
    /**
     * Null when the client details carry no connection result.
     */
    private final Config connectionDetails;
    private final DetailViewUtils formatter;
    /**
     * Holds the connection result's isSuccessful flag. buildHeader uses it to choose between the
     * details and the warning.
     */
    private final boolean cleanStart;
    private @NotNull final ControlCenterService permissions;
    private @NotNull final String scope;
    /**
     * When true, the password can never be opened, whatever the permissions say.
     */
    private final @NotNull boolean restricted;

    ConnectionInfoLayout(@NotNull final ClientDetails clientDetails,
                         @NotNull final DetailViewUtils formatter,
                         @NotNull final ControlCenterService permissions,
                         @NotNull final String scope, final @NotNull boolean restricted)
    {
        this.permissions = permissions;
        this.scope = scope;
        this.restricted = restricted;

        setSpacing(false);
        setMargin(false);

        // Either result wrapper may be absent. A missing wrapper leaves the matching field null,
        // and for the success flag, false.
        connectionDetails = clientDetails.getConnectionDetails() != null ? clientDetails.getConnectionDetails().getValue() : null;
        cleanStart = clientDetails.getConnectionDetails() != null && clientDetails.getConnectionDetails().isSuccessful();

        listenerDetails = clientDetails.getSessionResult() != null ? clientDetails.getSessionResult().getValue() : null;
        this.formatter = formatter;

        buildHeader();
    }

    private void buildHeader()
    {
        final HorizontalLayout header = new StyledHorizontalLayout();
        header.setStyleName("hmq-info-heading");
        header.setSpacing(false);
        header.setMargin(false);

        final Label label = new Label("Connection");
        header.addComponents(label, formatter.buildConnectionHelp());
        addComponent(header);

        // Details need a session result whose getCleanStart is true and a successful connection
        // lookup. getCleanStart true with a failed lookup shows a retry warning. Every other case,
        // including a missing session result, shows the no-information label.
        if (listenerDetails != null && listenerDetails.getCleanStart() && cleanStart)
        {
            buildDetails();
        }
        else if (listenerDetails != null && listenerDetails.getCleanStart() && !cleanStart)
        {
            final HorizontalLayout infoLayout = new StyledHorizontalLayout();
            infoLayout.addStyleName("hmq-icon-text-warning");
            infoLayout.setSpacing(false);
            infoLayout.setMargin(false);

            final Label infoLabel = new Label("Connection information could not be loaded at the moment. " +
                    "Please refresh page to try again");
            infoLabel.setStyleName("hmq-key");

            final Label icon = new Label();
            icon.setIcon(FontAwesome.WARNING);

            infoLayout.addComponents(icon, infoLabel);

            addComponent(infoLayout);

        }
        else
        {
            final Label infoLabel = new Label("No Connection Information Available");
            infoLabel.setStyleName("hmq-key");
            addComponent(infoLabel);
        }
    }

    private void buildDetails()
    {
        final Label clientIpLabel = new Label("Client IP");
        final Label cleanStartLabel = new Label("Clean Start");
        final Label userNameLabel = new Label("Username");
        final Label passwordLabel = new Label("Password");
        final Label mqttVersionLabel = new Label("MQTT Version");
        final Label keepAliveLabel = new Label("Keep-Alive");
        final Label listenerLabel = new Label("Listener");
        final Label nodeLabel = new Label("Connected Node");


        clientIpLabel.setStyleName("hmq-key");
        cleanStartLabel.setStyleName("hmq-key");
        userNameLabel.setStyleName("hmq-key");
        passwordLabel.setStyleName("hmq-key");
        mqttVersionLabel.setStyleName("hmq-key");
        keepAliveLabel.setStyleName("hmq-key");
        listenerLabel.setStyleName("hmq-key");
        nodeLabel.setStyleName("hmq-key");

        // Without IP permission for this scope, the address is replaced by asterisks.
        final Label clientIp = new Label(PermissionChecks.canSeeIp(permissions, scope) ? connectionDetails.getClientIp() : "********");
        final Label cleanStart = new Label(connectionDetails.isCleanStart() ? "True" : "False");
        String username = connectionDetails.getUsername();

        // Usernames over 30 characters get a popup with the full text. StringUtils.abbreviate cuts
        // the shown text to 30, so a 45-character name shows its first 27 characters plus "..."
        // and a "(show more)" link.
        final boolean shouldShowLink = username != null && username.length() > 30;
        final boolean hasPassword = connectionDetails.hasPassword();

        // The popups are created before the null check below, so a missing username has no popup,
        // and its "Not Present" text gets no link.
        final PopupWindow usernameLink = shouldShowLink ? formatter.createTextPopup("Username", username) : null;
        final PopupWindow passwordLink = hasPassword ? formatter.createBytesPopup("Password", connectionDetails.getPassword()) : null;

        if (username == null)
        {
            username = "Not Present";
        }

        final Component usernameComponent;
        final Component passwordComponent;
        // Without username permission, the value becomes asterisks regardless of length.
        if (PermissionChecks.canSeeUsername(permissions, scope)) {
            usernameComponent = formatter.createLabelWithOptionalLink(shouldShowLink, "(show more)", StringUtils.abbreviate(username, 30), usernameLink);
        }
        else {
            usernameComponent = new Label("********");
        }

        // Opening the password needs a password to be present, an unrestricted view and password
        // permission. The shown text stays masked either way, or reads "Not Present" when there is
        // no password.
        final boolean canInspectPassword = hasPassword && !restricted && PermissionChecks.canSeePassword(permissions, scope);

        passwordComponent = formatter.createLinkedValueComponent(canInspectPassword,
                "(show password)",
                hasPassword ? "********" : "Not Present",
                passwordLink, "Inspected password for client with id \"" + listenerDetails.getClientId() + "\"");


        final Label mqttVersion = new Label(connectionDetails.getMqttVersion());
        // Formatted with the default locale's NumberFormat, so a keep-alive of 1500 becomes "1,500
        // Seconds" in an English locale.
        final Label keepAlive = new Label(NumberFormat.getInstance().format(connectionDetails.getKeepAlive()) + " Seconds");
        // When a listener name is set, it is appended on a second line after an HTML break, which
        // is why the label below uses HTML content mode. Without a name, only the type, bind
        // address and port appear.
        final String listenerRaw = connectionDetails.getListenerName() != null ? connectionDetails.getListenerType() + " at " + connectionDetails.getBindAddress() + ":" + connectionDetails.getPort() +
                "<br/>Name: " + connectionDetails.getListenerName() : connectionDetails.getListenerType() + " at " + connectionDetails.getBindAddress() + ":" + connectionDetails.getPort();
        final Label listenerComponent = new Label(listenerRaw, ContentMode.HTML);
        // The Connected Node value is read from the session result's getUsername.
        final Label nodeName = new Label(listenerDetails.getUsername());


        clientIp.setStyleName("hmq-value");
        cleanStart.setStyleName("hmq-value");
        usernameComponent.setStyleName("hmq-value");
        passwordComponent.setStyleName("hmq-value");
        mqttVersion.setStyleName("hmq-value");
        keepAlive.setStyleName("hmq-value");
        listenerComponent.setStyleName("hmq-value");
        nodeName.setStyleName("hmq-value");

        // Components are added as key and value pairs in display order, so each key label sits
        // directly above its value.
        addComponents(clientIpLabel, clientIp,
                cleanStartLabel, cleanStart,
                userNameLabel, usernameComponent,
                passwordLabel, passwordComponent,
                mqttVersionLabel, mqttVersion,
                keepAliveLabel, keepAlive,
                listenerLabel, listenerComponent,
                nodeLabel, nodeName);
    }
}
