/*
 * Adapts the generic snapshot refresh listener to persisted clients. It passes the view, executor
 * and optional cluster store up to the superclass, names the snapshot "clients", supplies its own
 * logger, provides no search text and sorts on the "Client ID" column.
 */
package controlcenter.ui.client;

import cluster4.ClusterStore;

import ui.common.SnapshotRefreshListener;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.clientdetail.ClientsView;

import clients.PersistedClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientGrid extends SnapshotRefreshListener<PersistedClient>
{
    private static final Logger logger = LoggerFactory.getLogger(ClientGrid.class);

    public ClientGrid(@NotNull final ClientsView uiController, @NotNull final ListeningExecutorService executorService, @Nullable final ClusterStore clusterStore)
    {
        // clusterStore is declared nullable, so the superclass must accept a null value here.
        super(uiController, executorService, clusterStore);
    }

    @Override
    public @NotNull String getSnapshotName()
    {
        return "clients";
    }

    @Override
    public @NotNull Logger getLogger()
    {
        return logger;
    }

    @Override
    protected @Nullable String getSearchText()
    {
        // A null value is returned on every call; this class never supplies its own filter text.
        return null;
    }

    @Override
    protected @NotNull String getSortColumn()
    {
        return "Client ID";
    }
}
