/*
 * Turns stored "Client" entities into PersistedClient rows for a paged query. Sort, skip, take,
 * filters and persistence go straight to PagedQuery, entityType names the entity kind, and
 * mapEntity converts each entity through readClient. Expiry values stored as -1 are turned back
 * into null.
 */
package client.store;

import dashboard.DashboardItem;
import app.query.PagedQuery;
import clients.ClientPersistence;
import clients.PersistedClient;
import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.shared.data.sort.SortDirection;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;

public class ClientEntityReader extends PagedQuery<PersistedClient> {

    // stored in place of a missing value
    private static final Long UNLIMITED = -1L;

    public ClientEntityReader(final @Nullable String sortProperty, final @Nullable SortDirection sortDirection, final int skip, final int take, final @NotNull Map<String, Object> filters, final @NotNull ClientPersistence persistence) {
        super(sortProperty, sortDirection, skip, take, filters, persistence);
    }


    /**
     * Client ID, Connected and Node are required, and checkNotNull throws NullPointerException
     * when one is missing. Username and IP Address may come back null. A property holding another
     * type fails its cast with ClassCastException.
     */
    protected @NotNull PersistedClient readClient(@NotNull Entity entity) {

        final String clientId = (String) entity.getProperty("Client ID");
        final Boolean connected = (Boolean) entity.getProperty("Connected");
        final String nodeId = (String) entity.getProperty("Node");

        Preconditions.checkNotNull(clientId, "client id must never be null");
        Preconditions.checkNotNull(connected, "connected must never be null");
        Preconditions.checkNotNull(nodeId, "connected node must never be null");

        // Example: Current stored as -1 and Maximum stored as 60 give a client with a null current
        // expiry and a maximum of 60. A property that was never set also stays null.
        final Long current = (Long) entity.getProperty("Current");
        final Long maximum = (Long) entity.getProperty("Maximum");

        return new PersistedClient(
                clientId,
                connected,
                nodeId,
                (String) entity.getProperty("Username"),
                (String) entity.getProperty("IP Address"),
                UNLIMITED.equals(current) ? null : current,
                UNLIMITED.equals(maximum) ? null : maximum);
    }

    @Override
    protected @NotNull String entityType() {
        return "Client";
    }

    @Override
    protected @NotNull PersistedClient mapEntity(final @NotNull Entity entity) {
        return readClient(entity);
    }

}
