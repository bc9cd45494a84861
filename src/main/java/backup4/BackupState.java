/*
 * Backup lifecycle states exposed in the JSON model, plus a converter from backup3's
 * BackupInformation.BackupState.
 */
package backup4;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import backup3.BackupInformation;

public enum BackupState {

    COMPLETED,
    RESTORE_COMPLETED,
    IN_PROGRESS,
    RESTORE_IN_PROGRESS,
    FAILED,
    RESTORE_FAILED;

    /**
     * Converts case by case. COMPLETED_EMPTY folds into COMPLETED, so the two can no longer be
     * told apart afterwards. Any other unlisted constant reaches default and throws
     * IllegalArgumentException, and a null argument throws NullPointerException from the switch.
     */
    public static @NotNull BackupState fromState(final @NotNull BackupInformation.BackupState state) {
        switch (state) {
            case COMPLETED:
            case COMPLETED_EMPTY:
                return COMPLETED;
            case IN_PROGRESS:
                return IN_PROGRESS;
            case RESTORE_IN_PROGRESS:
                return RESTORE_IN_PROGRESS;
            case FAILED:
                return FAILED;
            case RESTORE_FAILED:
                return RESTORE_FAILED;
            case RESTORE_COMPLETED:
                return RESTORE_COMPLETED;

            default:
                throw new IllegalArgumentException("Unknown state " + state + " for backup");
        }
    }

}
