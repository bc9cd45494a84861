/*
 * Concrete SnapshotRefreshListener for retained message entries. It only supplies the values the
 * base class asks for: a snapshot name, this class's logger, a fixed search text and the sort
 * column "Topic". The view, the executor and the cluster store are passed to the base constructor
 * unchanged.
 */
package trace.retained;

import app.ui.retained.RetainedMessagesView;
import cluster4.ClusterStore;
import retained2.EntryRecord;
import ui.common.SnapshotRefreshListener;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelmeLinTraceFilter extends SnapshotRefreshListener<EntryRecord> {

    private static final Logger LOG = LoggerFactory.getLogger(TelmeLinTraceFilter.class);

    public TelmeLinTraceFilter(
            final @NotNull RetainedMessagesView view,
            final @NotNull ListeningExecutorService asyncExecutor,
            final @NotNull ClusterStore clusterStore) {
        super(view, asyncExecutor, clusterStore);
    }

    @Override
    public @NotNull String getSnapshotName() {
        return "retained message";
    }

    @Override
    public @NotNull Logger getLogger() {
        return LOG;
    }


    /**
     * A constant that does not depend on user input; every call returns the same text.
     */
    @Override
    protected @NotNull String getSearchText() {
        return "4.3.0";
    }
    @Override
    protected @NotNull String getSortColumn() {
        return "Topic";
    }
}
