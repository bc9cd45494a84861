/*
 * Exposes backup management over an asynchronous REST API: listing, looking up, starting and
 * restoring backups. The list, lookup and restore calls all read the backup list from
 * BackupService as a future and answer inside a callback run on the injected worker executor,
 * turning BackupInformation records into Backup DTOs through toBackupDtos and toBackupDto.
 * Creating a backup and restoring one start long-running work that is passed to FutureUtils.watch
 * without waiting on it, so the client gets an IN_PROGRESS or RESTORE_IN_PROGRESS reply at once.
 * Every failure path resumes the response before rethrowIfError runs, so the client gets a server
 * error reply first.
 */
package app.rest.management;

import backup2.BackupService;
import backup3.BackupEntry;
import backup3.BackupInformation;
import backup4.Backup;
import backup4.BackupList;
import backup4.BackupState;
import backup4.BackupWrapper;
import app.futures.FutureUtils;
import restore.RestoreService;
import app.runtime.ThrowableHelper;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import di.WorkerExecutorBinding;

import responses.AppTimeZone;
import responses.ResponseFactory;
import responses.SuccessResponses;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class BackupResource implements BackupApi {

    private static final Logger logger = LoggerFactory.getLogger(BackupResource.class);

    private final @NotNull BackupService backupService;
    private final @NotNull RestoreService restoreService;
    /**
     * Worker executor on which every BackupService callback in this class runs, keeping the result
     * handling off the future's completing thread.
     */
    private final @NotNull ListeningExecutorService executor;

    @Inject
    public BackupResource(final @NotNull BackupService backupService,
                          final @NotNull RestoreService restoreService,
                          final @WorkerExecutorBinding @NotNull ListeningExecutorService executor) {
        this.backupService = backupService;
        this.restoreService = restoreService;
        this.executor = executor;
    }

    @Override
    public void listBackups(final @Suspended @NotNull AsyncResponse response) {
        // A null list from the service reaches toBackupDtos and becomes an empty BackupList, not
        // an error.
        Futures.addCallback(backupService.getBackups(), new FutureCallback<>() {
            @Override
            public void onSuccess(final @Nullable List<BackupInformation> backupInformation) {
                final List<Backup> backupDtos = toBackupDtos(backupInformation);
                response.resume(SuccessResponses.ok(new BackupList(backupDtos)));
            }

            @Override
            public void onFailure(final @NotNull Throwable ex) {
                logger.debug("Not able to get backups via REST API", ex);
                response.resume(ResponseFactory.serverError("Not able to fetch backups"));
                // Runs after resume, so whatever rethrowIfError does with the throwable cannot
                // leave the suspended request unanswered.
                ThrowableHelper.rethrowIfError(ex);
            }
        }, executor);
    }

    @Override
    public void getBackup(final @Nullable String id, final @NotNull AsyncResponse response) {
        // Blank ids such as "  " are rejected the same way as a missing one, before any service
        // call.
        if (id == null || id.isBlank()) {
            response.resume(ResponseFactory.missingParameter("backupId"));
            return;
        }

        Futures.addCallback(backupService.getBackups(), new FutureCallback<>() {
            @Override
            public void onSuccess(final @Nullable List<BackupInformation> result) {
                if (result == null) {
                    response.resume(ResponseFactory.notFound("Backup", id));
                    return;
                }
                // Matching is done on DTO ids, which toBackupDto copies unchanged from getId; the
                // scan stops at the first match, so with duplicate ids the earliest entry in the
                // service's list is returned.
                for (final Backup backup : toBackupDtos(result)) {
                    if (backup.getId().equals(id)) {
                        response.resume(SuccessResponses.ok(new BackupWrapper(backup)));
                        return;
                    }
                }
                response.resume(ResponseFactory.notFound("Backup", id));
            }

            @Override
            public void onFailure(final @NotNull Throwable e) {
                logger.debug("Not able to get backup via REST API", e);
                response.resume(ResponseFactory.serverError("Not able to get backup"));
                ThrowableHelper.rethrowIfError(e);
            }
        }, executor);
    }

    @Override
    public void createBackup(final @NotNull AsyncResponse response) {
        final long timestamp = System.currentTimeMillis();
        // The same timestamp feeds both the backup request and the reply, so the reply's formatted
        // id and timestamp describe the backup just requested; the future is not awaited here.
        FutureUtils.watch(backupService.getBackup(timestamp));
        // Instantly return a backup with IN_PROGRESS state
        response.resume(SuccessResponses.ok(new BackupWrapper(new Backup(
                AppTimeZone.format(timestamp),
                timestamp,
                BackupState.IN_PROGRESS,
                null,
                null))
        ));
    }

    @Override
    public void restoreBackup(final @Nullable String id, final @NotNull AsyncResponse response) {
        if (id == null || id.isBlank()) {
            response.resume(ResponseFactory.missingParameter("backupId"));
            return;
        }

        Futures.addCallback(backupService.getBackups(), new FutureCallback<>() {
            @Override
            public void onSuccess(final @Nullable List<BackupInformation> result) {
                if (result == null) {
                    response.resume(ResponseFactory.notFound("Backup", id));
                    return;
                }
                // Scans the raw BackupInformation records rather than DTOs because the restore
                // needs the responsible node and file name, which the DTO does not carry.
                BackupInformation foundBackup = null;
                for (final BackupInformation backup : result) {
                    if (backup.getId().equals(id)) {
                        foundBackup = backup;
                        break;
                    }
                }
                if (foundBackup == null) {
                    response.resume(ResponseFactory.notFound("Backup", id));
                    return;
                }
                // A backup missing any of node, file name or compressed size is treated as
                // incomplete and answered with 400 instead of passing nulls into BackupEntry.
                if (foundBackup.getResponsibleNode() == null || foundBackup.getFileName() == null ||
                        foundBackup.getCompressedSize() == null) {
                    response.resume(ResponseFactory.error(400, "Restore not possible",
                            "The backup with id " + id + " is not completed and cannot be restored"));
                    return;
                }

                final ListenableFuture<?> restoreFuture = restoreService.importRequest(new BackupEntry(
                        foundBackup.getTimestamp(),
                        foundBackup.getCompressedSize(),
                        foundBackup.getResponsibleNode(),
                        foundBackup.getFileName())
                );
                // The reply is sent before the restore finishes; it echoes the backup's id,
                // timestamp and size with a cleared failure reason.
                response.resume(SuccessResponses.ok(new BackupWrapper(new Backup(
                        foundBackup.getId(),
                        foundBackup.getTimestamp(),
                        BackupState.RESTORE_IN_PROGRESS,
                        null,
                        foundBackup.getCompressedSize())
                )));

                // The restore continues asynchronously.
                FutureUtils.watch(restoreFuture);
            }

            @Override
            public void onFailure(final @NotNull Throwable e) {
                logger.debug("Not able to restore backup via REST API", e);
                response.resume(ResponseFactory.serverError("Not able to restore backup"));
                ThrowableHelper.rethrowIfError(e);
            }
        }, executor);
    }

    /**
     * Returns an immutable list in the input order; null and empty input both give an empty list,
     * so callers never receive null.
     */
    public @NotNull List<Backup> toBackupDtos(final @Nullable List<BackupInformation> backups) {
        if (backups == null || backups.isEmpty()) {
            return List.of();
        }

        final ImmutableList.Builder<Backup> builder = ImmutableList.builder();
        for (final BackupInformation backupInformation : backups) {
            builder.add(toBackupDto(backupInformation));
        }
        return builder.build();
    }

    /**
     * The service's state value is mapped through BackupState.fromState; the other fields are
     * copied as they are, so a null failure reason or size stays null.
     */
    public @NotNull Backup toBackupDto(final BackupInformation backupInformation) {
        return new Backup(backupInformation.getId(),
                backupInformation.getTimestamp(),
                BackupState.fromState(backupInformation.getState()),
                backupInformation.getFailedReason(),
                backupInformation.getCompressedSize());
    }

}
