/*
 * Handles a disconnect button by showing a confirmation popup that is built once in the
 * constructor and reused for every click. Confirming writes an audit entry, then hands the client
 * id to the persistence service's upsertSessionWithExpiry call with the negation of the "Publish
 * LWT" checkbox, the control-center source and the session's username, and then reloads the page.
 * The checkbox starts at the lwtEnabled value, and when that value is false the user cannot change
 * it.
 */
package controlcenter.ui.client;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import app.clientsession.ClientSessionPersistence;
import app.clientsession.PersistenceService;
import audit.AuditLog;
import ui.popup.ConfirmWindow;

import net.logstash.logback.argument.StructuredArguments;

public class ClientDisconnectListener implements Button.ClickListener {

    private final @NotNull UI ui;
    private final @NotNull String clientId;
    private final @NotNull PersistenceService clientManager;
    private final @NotNull CheckBox lwtCheckBox;
    private final @NotNull ConfirmWindow popUp;
    private final boolean sessionDataWarning;
    private final boolean lwtEnabled;

    public ClientDisconnectListener(final @NotNull UI ui,
                                    final @NotNull String clientId,
                                    final boolean sessionDataWarning,
                                    final boolean lwtEnabled,
                                    final @NotNull PersistenceService clientManager) {
        this.ui = ui;
        this.clientId = clientId;
        this.sessionDataWarning = sessionDataWarning;
        this.lwtEnabled = lwtEnabled;
        this.clientManager = clientManager;
        // The popup and the checkbox are created here before buildContent runs, because
        // buildContent reads both fields.
        this.popUp = new ConfirmWindow(ui, "Disconnect client?");
        this.lwtCheckBox = new CheckBox("Publish LWT");
        buildContent();
    }

    @Override
    public void buttonClick(final @NotNull Button.ClickEvent event) {
        // getSession can return null, for example once the UI is detached; the click then does
        // nothing and no popup appears.
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        // The popup is shown while the session lock is held, and the finally block releases the
        // lock even if show throws.
        session.lock();
        try {
            this.popUp.show();
        } finally {
            session.unlock();
        }
    }

    private void buildContent() {
        // When LWT is disabled, the box stays unticked and cannot be changed. Confirming then
        // passes true to upsertSessionWithExpiry, and the audit text reads "without will message".
        lwtCheckBox.setValue(lwtEnabled);
        if (!lwtEnabled) {
            lwtCheckBox.setEnabled(false);
        }
        final Button okButton = popUp.getOkButton();
        okButton.setCaption("Disconnect");
        okButton.setIcon(FontAwesome.STOP_CIRCLE_O);
        // buildContent runs once per listener, so the OK button gets exactly one disconnect
        // handler.
        okButton.addClickListener(this::disconnectClient);

        final VerticalLayout layout = popUp.getContentLayout();
        layout.addComponent(new Label("Do you want to disconnect this client?<br/><br/>", ContentMode.HTML));
        if (sessionDataWarning) {
            final Label sessionWarning = new Label("If you disconnect this client, all session data will be deleted");
            sessionWarning.setStyleName("hmq-confirm-info");
            layout.addComponent(sessionWarning);
        }
        layout.addComponent(lwtCheckBox);
    }

    @VisibleForTesting
    public @NotNull Window getPopUp() {
        return popUp;
    }

    //VISIBLE_FOR_TESTING_ELEMENTS_END

    private void disconnectClient(final Button.ClickEvent event) {
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        // The cast fails if the attribute holds something other than a String. An absent attribute
        // yields a null username, which is passed on as is.
        final String username = (String) session.getAttribute("username");
        // The "{}" placeholder is filled from the clientId structured argument. The with/without
        // wording mirrors the checkbox, while the persistence call below receives its opposite
        // value.
        AuditLog.logUiEvent(
                ui,
                "Forced client disconnect for client with id \"{}\" " +
                        (lwtCheckBox.getValue() ? "with" : "without") + " will message",
                StructuredArguments.value("clientId", clientId));
        //CHECKSTYLE:OFF
        this.clientManager.upsertSessionWithExpiry(clientId, !lwtCheckBox.getValue(), ClientSessionPersistence.DisconnectSource.CONTROL_CENTER, username, null, null);
        //CHECKSTYLE:ON
        ui.getPage().reload();
    }
}
