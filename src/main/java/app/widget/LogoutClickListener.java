/*
 * Logs the user out when its button is clicked. It removes the session id from the
 * SessionRegistry, records an audit event, closes the Vaadin session and sends the browser to the
 * root path.
 */
package app.widget;

import audit.AuditLog;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

import uiscope.SessionRegistry;

public class LogoutClickListener implements Button.ClickListener {

    @NotNull
    private final SessionRegistry sessionManager;

    public LogoutClickListener(final @NotNull SessionRegistry sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public void buttonClick(final @NotNull Button.ClickEvent event) {
        final UI ui = event.getButton().getUI();
        // A button that is not attached to a UI does nothing.
        if (ui != null) {
            sessionManager.removeSession((String) ui.getSession().getAttribute("session-id"));
            AuditLog.logUiEvent(ui, "Logged out");
            ui.getSession().close();
            ui.getPage().setLocation("/");
        }
    }

}
