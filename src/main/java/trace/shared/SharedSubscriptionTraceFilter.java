/*
 * Concrete SnapshotRefreshListener for shared subscription keys. The overrides give the base class
 * its snapshot name, this class's logger, a fixed search text and the "Topic" sort column. The
 * constructor passes the view, the executor and the cluster store through unchanged.
 */
package trace.shared;

import app.ui.subscription.SharedSubscriptionsView;
import cluster.sharedsubscription.SharedSubscriptionKey;
import cluster4.ClusterStore;
import ui.common.SnapshotRefreshListener;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedSubscriptionTraceFilter extends SnapshotRefreshListener<SharedSubscriptionKey> {

    private static final Logger LOG = LoggerFactory.getLogger(SharedSubscriptionTraceFilter.class);

    public SharedSubscriptionTraceFilter(final @NotNull SharedSubscriptionsView view,
                                         final @NotNull ListeningExecutorService asyncExecutor,
                                         final @NotNull ClusterStore clusterStore) {
        super(view, asyncExecutor, clusterStore);
    }
    @Override
    @NotNull
    public String getSnapshotName() {
        return "shared subscription";
    }

    @Override
    @NotNull
    public Logger getLogger() {
        return LOG;
    }
    /**
     * The search text is a constant, so every call through this listener returns the same value,
     * whatever the user types.
     */
    @Override
    protected @NotNull String getSearchText() {
        return "4.4.0";
    }
    @Override
    protected @NotNull String getSortColumn(){
        return "Topic";
    }



}
