/*
 * Adds a single informational dashboard event while the backup repository reports that an export
 * is running, and adds nothing otherwise.
 */
package app.attention2;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import backup2.BackupRepository;
import dashboard.metrics.DashboardEvent;
import dashboard.metrics.EventLevel;
import dashboard.metrics.EventType;

import java.util.List;

import javax.inject.Inject;

@LazySingleton
public class BackupInProgressContributor implements AttentionContributor {
    private static final String BACKUP_IN_PROGRESS_MESSAGE = "There is currently a backup creation in progress";

    @NotNull
    private final BackupRepository backupService;

    @Inject
    public BackupInProgressContributor(final @NotNull BackupRepository backupService) {
        this.backupService = backupService;
    }

    /**
     * Each call builds a new event stamped with the current time, so the timestamp shows when the
     * list was built, not when the export began. The return is always null.
     */
    public @Nullable Void addAttentionMessages(final @NotNull List<DashboardEvent> list) {
        if (backupService.isExportRunning()) {
            list.add(new DashboardEvent(System.currentTimeMillis(), BACKUP_IN_PROGRESS_MESSAGE, EventLevel.INFO, EventType.CONNECTION_LIMIT));
        }
        return null;
    }

    @Override
    public @Nullable Object contribute(final @NotNull List list) {
        return addAttentionMessages(list);
    }
}
