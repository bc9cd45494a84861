/*
 * Handles a remove-session button with a reusable confirmation popup that holds two HTML labels.
 * On each click the labels are refilled according to whether the client is connected, and the
 * button bar is reset. Confirming writes an audit entry and calls updateFlags asynchronously, with
 * a callback on the direct executor. On success, any stale popups are closed, this popup is closed
 * and the page reloads. On failure, the popup becomes an error notice with a single "Ok" button,
 * which is pushed to the browser.
 */
package controlcenter.ui.client;

import app.core.UiUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import app.runtime.ThrowableHelper;
import app.clientsession.ClientSessionPersistence;
import app.clientsession.PersistenceService;
import audit.AuditLog;
import ui.popup.ConfirmWindow;

import net.logstash.logback.argument.StructuredArguments;

public class InvalidateSessionListener implements Button.ClickListener {

    private final @NotNull UI ui;
    private final @NotNull String clientId;
    private final boolean clientConnected;
    private final @NotNull PersistenceService clientManager;
    /**
     * This field is not final because tests read it directly; the failure callback also overwrites
     * its text.
     */
    @VisibleForTesting @NotNull Label messageLabel;
    private final @NotNull Label noteLabel;
    private final @NotNull ConfirmWindow popUp;

    public InvalidateSessionListener(final @NotNull UI ui,
                                     final @NotNull String clientId,
                                     final boolean clientConnected,
                                     final @NotNull PersistenceService clientManager) {
        this.ui = ui;
        this.clientId = clientId;
        this.clientConnected = clientConnected;
        this.clientManager = clientManager;
        popUp = new ConfirmWindow(ui, "Remove session?");
        messageLabel = new Label();
        noteLabel = new Label();
        buildContent();
    }

    @Override
    public void buttonClick(final @NotNull Button.ClickEvent event) {
        // The labels are filled on every click rather than once, because a failed earlier attempt
        // replaces their text with the error message.
        if (clientConnected) {
            messageLabel.setValue("<b>Do you want to disconnect this client and remove its session data?</b><br/><br/>");
        } else {
            messageLabel.setValue("<b>Do you want to remove the session data of this client?</b><br/><br/>");
        }
        noteLabel.setValue("By removing the session of a client, all queued messages, subscriptions and other session information will be lost.<br/>");
        final VaadinSession session = ui.getSession();
        // The labels have already been updated at this point, but without a session the popup is
        // never shown.
        if (session == null) {
            return;
        }
        session.lock();
        try {
            // These steps undo the failure layout, where the cancel button became a right-aligned
            // "Ok" with a check icon and OK was hidden, so that reopening the popup shows the
            // normal confirmation again.
            final Button cancelButton = popUp.getCancelButton();
            cancelButton.setIcon(FontAwesome.TIMES);
            cancelButton.setCaption("Cancel");
            popUp.getButtonBar().setComponentAlignment(cancelButton, Alignment.MIDDLE_LEFT);
            popUp.getOkButton().setVisible(true);
            popUp.show();
        } finally {
            session.unlock();
        }
    }

    private void buildContent() {
        popUp.addStyleName("hmq-invalidate-session-popup");

        final VerticalLayout layout = popUp.getContentLayout();
        // The HTML content mode is needed because the message texts contain <b> and <br/> tags.
        messageLabel.setContentMode(ContentMode.HTML);
        noteLabel.setContentMode(ContentMode.HTML);
        layout.addComponent(messageLabel);
        layout.addComponent(noteLabel);

        final Button okButton = popUp.getOkButton();
        okButton.setCaption("Remove");
        okButton.setIcon(FontAwesome.CHECK);
        // The lambda passes the OK button along so that the failure callback can hide it.
        okButton.addClickListener(event -> removeSession(okButton, event));
    }

    @VisibleForTesting
    public @NotNull ConfirmWindow getPopUp() {
        return popUp;
    }

    //VISIBLE_FOR_TESTING_ELEMENTS_END

    private void removeSession(final Button okButton, final Button.ClickEvent event) {
        final VaadinSession session = ui.getSession();
        if (session == null) {
            return;
        }
        final String username = (String) session.getAttribute("username");
        // The audit entry is written before updateFlags is called, so it is recorded even when the
        // removal later fails.
        AuditLog.logUiEvent(ui, "Forced session delete for client with id \"{}\"", StructuredArguments.value("clientId", clientId));
        //CHECKSTYLE:OFF
        Futures.addCallback(clientManager.updateFlags(clientId, ClientSessionPersistence.DisconnectSource.CONTROL_CENTER, username, false), new FutureCallback<Boolean>() {
        //CHECKSTYLE:ON
            @Override
            public void onSuccess(final @Nullable Boolean result) {
                // With the direct executor, this callback runs on whichever thread completes the
                // future, not on a request thread, so the session lock is taken explicitly.
                session.lock();
                try {
                    // Stale popups are closed before this popup and the page reload, so no
                    // leftover window remains over the page.
                    UiUtils.closeStalePopups(InvalidateSessionListener.this.ui);
                    popUp.close();
                    InvalidateSessionListener.this.ui.getPage().reload();
                } finally {
                    session.unlock();
                }
            }

            @Override
            public void onFailure(final @NotNull Throwable t) {
                // Errors are rethrown. Any other throwable is turned into the on-screen message
                // below.
                ThrowableHelper.rethrowIfError(t);
                messageLabel.setValue(
                        "It is not possible to remove this session right now. Please reload this page and try again.");
                // The note is cleared so that only the error text remains in the popup.
                noteLabel.setValue("");
                final Button cancelButton = popUp.getCancelButton();
                cancelButton.setIcon(FontAwesome.CHECK);
                cancelButton.setCaption("Ok");
                session.lock();
                try {
                    InvalidateSessionListener.this.popUp.getButtonBar().setComponentAlignment(cancelButton, Alignment.MIDDLE_RIGHT);
                    okButton.setVisible(false);
                    // push sends the changed labels and buttons to the browser, because no client
                    // request is in progress to carry them.
                    InvalidateSessionListener.this.ui.push();
                } finally {
                    session.unlock();
                }
            }
        }, MoreExecutors.directExecutor());
    }
}
