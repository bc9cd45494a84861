/*
 * Turns the outcome of an asynchronous backup-list request into a display choice on a
 * ContentCallback. A non-null list is shown with the version flag passed as true. A null result
 * and a failed future both lead to showError.
 */
package admin;

import com.google.common.util.concurrent.FutureCallback;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.runtime.ThrowableHelper;

import backup3.BackupEntry;

import java.util.List;

class BackupListCallback implements FutureCallback<List<BackupEntry>> {

    final ContentCallback contentCallback;

    BackupListCallback(final ContentCallback contentCallback) {
        this.contentCallback = contentCallback;
    }

    @Override
    public void onSuccess(final @Nullable List<BackupEntry> backupEntries) {
        onBackupsLoaded(backupEntries);
    }

    void onBackupsLoaded(final @Nullable List<BackupEntry> backupEntries) {
        if (backupEntries == null) {
            contentCallback.showError();
            return;
        }
        contentCallback.showBackupsOrError(backupEntries, true);
    }

    /**
     * The throwable goes to ThrowableHelper.rethrowIfError before anything else; past that it is
     * logged at debug level through BackupView's logger.
     */
    @Override
    public void onFailure(final @NotNull Throwable throwable) {
        ThrowableHelper.rethrowIfError(throwable);
        BackupView.LOG4.debug("Exception thrown at list all exports request: ", throwable);
        contentCallback.showError();
    }
}
