/*
 * Adds a single informational dashboard event while the backup service reports that a data import
 * is running, and adds nothing otherwise.
 */
package app.attention2;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.backup4.BackupService;
import dashboard.metrics.DashboardEvent;
import dashboard.metrics.EventLevel;
import dashboard.metrics.EventType;

import java.util.List;

import javax.inject.Inject;

@LazySingleton
public class ImportInProgressContributor implements AttentionContributor {
    private static final String IMPORT_IN_PROGRESS_MESSAGE = "There is currently a data import in progress";

    @NotNull
    private final BackupService importService;

    @Inject
    public ImportInProgressContributor(final @NotNull BackupService importService) {
        this.importService = importService;
    }

    /**
     * Each call creates a new event stamped with the current time, so the time shows when the list
     * was built, not when the import began. The return is always null.
     */
    public @Nullable Void addAttentionMessages(final @NotNull List<DashboardEvent> list) {
        if(importService.isImportRunning()) {
            list.add(new DashboardEvent(System.currentTimeMillis(), IMPORT_IN_PROGRESS_MESSAGE, EventLevel.INFO, EventType.CONNECTION_LIMIT));
        }
        return null;
    }

    @Override
    public @Nullable Object contribute(final @NotNull List list) {
        return addAttentionMessages(list);
    }
}
