/*
 * Writes PersistedClient rows into "Client" entities whose key property is "Client ID". create
 * writes every field, storing "" for an absent string and -1 for an absent expiry. update only
 * replaces fields that still hold one of those placeholders, so values already stored are kept.
 */
package client.store;

import dashboard.DashboardItem;
import app.query.EntityUpserter;
import clients.PersistedClient;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Set;

import jetbrains.exodus.entitystore.Entity;

public class ClientEntityWriter extends EntityUpserter {

    // stored in place of a missing value
    private static final Long UNLIMITED = -1L;

    public ClientEntityWriter(final @NotNull Set entities) {
        super(entities);
    }

    @Override
    protected @NotNull String entityType() {
        return "Client";
    }

    @Override
    protected @NotNull String keyProperty() {
        return "Client ID";
    }


    protected void writeClient(final @NotNull Entity entity, final @NotNull PersistedClient client) {

        entity.setProperty("Connected", client.isConnected());
        entity.setProperty("Client ID", client.getClientId());
        // A row carries the user name in its password field and the IP address in its username
        // field, as ClientInfo rows are built and ClientEntityReader reads them back.
        entity.setProperty("Username", client.getPassword() != null ? client.getPassword() : "");
        entity.setProperty("IP Address", client.getUsername() != null ? client.getUsername() : "");

        entity.setProperty("Node", client.getNode());
        // Current is the smaller of message and session expiry when both are set, otherwise the
        // session expiry, otherwise -1. Examples: message 60 and session 300 give Current 60 and
        // Maximum 60. Session 300 alone gives Current 300 and Maximum -1. Message 60 alone gives
        // Current -1 and Maximum 60.
        final long current = client.getMessageExpiry() != null && client.getSessionExpiry() != null ?
                (Math.min(client.getMessageExpiry(), client.getSessionExpiry())) :
                (client.getSessionExpiry() != null ? client.getSessionExpiry() : UNLIMITED);

        entity.setProperty("Current", current);
        entity.setProperty("Maximum", client.getMessageExpiry() != null ? client.getMessageExpiry() : UNLIMITED);
    }

    protected void updateClient(@NotNull Entity entity, final @NotNull PersistedClient client) {

        // Stored values are read first so that only the placeholders written by writeClient get
        // replaced. A stored Current of 300 stays even if the new row carries 60, and a property
        // that is null rather than -1 is left untouched.
        final Long currentExpiry = (Long) entity.getProperty("Current");
        final Long maximum = (Long) entity.getProperty("Maximum");
        final String oldUsername = (String) entity.getProperty("Username");
        final String oldIpAddress = (String) entity.getProperty("IP Address");

        final Long sessionExpiry = client.getSessionExpiry();
        final Long messageExpiry = client.getMessageExpiry();
        final String newUsername = client.getPassword();
        final String newIpAddress = client.getUsername();

        //No current value stored yet
        if (UNLIMITED.equals(currentExpiry)) {
            entity.setProperty("Current",
                    messageExpiry != null && sessionExpiry != null ?
                            (Math.min(messageExpiry, sessionExpiry)) :
                            (sessionExpiry != null ? sessionExpiry : UNLIMITED));
        }
        if (UNLIMITED.equals(maximum)) {
            entity.setProperty("Maximum", messageExpiry != null ? messageExpiry : UNLIMITED);
        }


        //No Username
        if ("".equals(oldUsername)) {
            // The same rule holds for strings: only the "" placeholder is replaced, so a stored
            // non-empty value is never overwritten by a different one.
            entity.setProperty("Username", newUsername != null ? newUsername : "");
        }
        //No IP Address
        if ("".equals(oldIpAddress)) {
            entity.setProperty("IP Address", newIpAddress != null ? newIpAddress : "");
        }
    }



    @Override
    protected void update(final @NotNull Entity entity, final @NotNull DashboardItem item) {
        updateClient(entity, (PersistedClient) item);
    }

    @Override
    protected void create(@NotNull Entity entity, @NotNull DashboardItem item) {
        writeClient(entity, (PersistedClient) item);    }

}
