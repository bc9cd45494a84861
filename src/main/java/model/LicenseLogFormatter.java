/*
 * Chooses the log wording by the license's type: trial and connection-limited licenses report
 * their total connections through asServerLicense, CPU-limited ones report their CPU count through
 * asEnterpriseLicense, and any other type gets a line that names the type. End dates are printed
 * as year-month-day ISO local dates.
 */
package model;

import app.metrics.LicenseType;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.time.format.DateTimeFormatter;

import javax.inject.Singleton;

/**
 * The log line that announces the active license.
 */
@Singleton
public class LicenseLogFormatter {

    private static final @NotNull DateTimeFormatter DATE = DateTimeFormatter.ISO_LOCAL_DATE;

    public @NotNull String format(final @NotNull License license) {
        final LicenseType type = license.getType();
        switch (type) {
            case TRIAL:
                // The trial line names neither the license nor its owner nor its end date, only
                // its connection limit.
                return "No valid license file found. Using trial license, restricted to "
                        + license.asServerLicense().getTotalConnections() + " connections.";
            case CONNECTION_LIMITED:
                return "Found valid license " + license.getName() + " for " + license.getOwner()
                        + ", limited to " + license.asServerLicense().getTotalConnections()
                        + " connections, valid until " + DATE.format(license.getEnd()) + ".";
            case CPU_LIMITED:
                return "Found valid license " + license.getName() + " for " + license.getOwner()
                        + ", limited to " + license.asEnterpriseLicense().getCpus()
                        + " CPUs, valid until " + DATE.format(license.getEnd()) + ".";
            // Every type not listed above lands here; the type's toString appears in the text,
            // with neither a connection nor a CPU limit.
            default:
                return "Found valid " + type + " license " + license.getName() + ", valid until "
                        + DATE.format(license.getEnd()) + ".";
        }
    }
}
