/*
 * Builds trial licenses of type TRIAL, which LicenseFeatureManager maps to its trial flag set.
 */
package model;

import app.metrics.LicenseType;

import java.time.LocalDateTime;
import java.util.UUID;

public class TrialLicense extends ConnectionLicense {

    private TrialLicense() {

        // Each call yields a fresh random TRIAL- identifier. Start is one day ago, and end is the
        // last day of a far-future year at the current time of day, so isExpired stays false.
        super("TRIAL-" + UUID.randomUUID(),
                LocalDateTime.now(),
                "",
                "unknown",
                "unknown",
                "info@vendor.example",
                "Example Vendor",
                "Example Vendor",
                "info@vendor.example",
                "http://www.vendor.example",
                LocalDateTime.now().minusDays(1),
                LocalDateTime.now().withYear(9999).withMonth(12).withDayOfMonth(31),
                LicenseType.TRIAL,
                true,
                false,
                0,
                DEFAULT_LIMIT,
                DEFAULT_LIMIT,
                LocalDateTime.now()
        );
    }

    /**
     * The only way to obtain one, since the constructor is private.
     */
    public static TrialLicense create() {
        return new TrialLicense();
    }
}
