/*
 * Copies the events held by the control-center implementation's views into the caller's list.
 */
package app.attention2;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.controlcenter.ControlCenterImpl;
import dashboard.metrics.DashboardEvent;

import java.util.List;

import javax.inject.Inject;

@LazySingleton
public class RemoteLogContributor implements AttentionContributor {
    @NotNull
    private final ControlCenterImpl remoteLog;

    @Inject
    public RemoteLogContributor(final @NotNull ControlCenterImpl remoteLog) {
        this.remoteLog = remoteLog;
    }

    public @Nullable Void addAttentionMessages(final @NotNull List<DashboardEvent> list) {
        // Appends every returned event in the order returned, with no filtering or duplicate check
        // against the list's existing entries.
        list.addAll(remoteLog.getViews());
        return null;
    }

    @Override
    public @Nullable Object contribute(final @NotNull List list) {
        return addAttentionMessages(list);
    }
}
