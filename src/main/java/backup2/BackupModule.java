/*
 * Guice wiring for the backup and restore side: it maps service interfaces to their concrete
 * classes and supplies two executors to injection points that ask for them by a qualifier
 * annotation.
 */
package backup2;

import app.backup2.BackupPathProvider;
import app.backup4.BackupRestorer;
import app.backup4.ImportExecutor;
import app.backup4.XmlEntityImporter;
import restore.RestoreService;

import app.executors.BackupExecutorBinding;
import app.executors.BackupExecutorProvider;
import app.executors.ExecutorQualifier;
import app.executors.WriteExecutorProvider;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.AbstractModule;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

/**
 * Binds the backup, restore and backup download services to their implementations. Each
 * implementation is scoped by its own annotation, so one instance serves all its interfaces.
 */
public class BackupModule extends AbstractModule {

    @Override
    protected void configure() {
        // BackupService and BackupRepository both resolve to LocalBackupManager, so a change to
        // that class affects callers of either interface.
        bind(BackupService.class).to(LocalBackupManager.class);
        bind(BackupRepository.class).to(LocalBackupManager.class);
        bind(BackupCache.class).to(BackupCacheImpl.class);
        // The fully qualified name is needed because this package has its own BackupService, bound
        // above.
        bind(BackupPathProvider.class).to(app.backup2.BackupService.class);
        bind(app.backup4.BackupService.class).to(BackupRestorer.class);
        bind(RestoreService.class).to(BackupRestorer.class);
        bind(ImportExecutor.class).to(XmlEntityImporter.class);
        // The two executor bindings share one type and differ only by annotation; without the
        // annotations Guice would reject them as duplicates.
        bind(ListeningExecutorService.class).annotatedWith(BackupExecutorBinding.class).toProvider(BackupExecutorProvider.class).in(LazySingleton.class);
        bind(ListeningExecutorService.class).annotatedWith(ExecutorQualifier.class).toProvider(WriteExecutorProvider.class).in(LazySingleton.class);
    }
}
