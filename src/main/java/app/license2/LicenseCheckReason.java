/*
 * Enumerates why a license check was triggered, pairing each constant with a fixed integer code so
 * the reason can travel as a number and be restored with fromValue.
 */
package app.license2;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public enum LicenseCheckReason {
    LICENSE_CHANGED(1),
    MERGE(2),
    LEAVE(3),
    SCHEDULED(4);

    private final int value;

    LicenseCheckReason(final int type) {
        this.value = type;
    }

    public int getValue() {
        return value;
    }

    /**
     * Maps a code back to its constant; any value outside 1 to 4 throws IllegalArgumentException
     * instead of returning null.
     */
    public static @NotNull LicenseCheckReason fromValue(final int value) {
        switch (value) {
            case 1:
                return LICENSE_CHANGED;
            case 2:
                return MERGE;
            case 3:
                return LEAVE;
            case 4:
                return SCHEDULED;
            default:
                throw new IllegalArgumentException("Unknown reason type");
        }
    }
}
