package app.licensing;

import app.metrics.LicenseType;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import model.License;
import model.TrialLicense;

import java.util.List;

import javax.inject.Singleton;

/**
 * Picks the active license among the loaded ones.
 */
@Singleton
public class LicenseSelector {

    /**
     * Expired licenses are never picked. A license of the current type is preferred over one of
     * another type; among the rest the one that ends last wins. Without any, the trial license is
     * active.
     */
    public @NotNull License select(final @NotNull List<License> licenses, final @NotNull LicenseType currentType) {
        License selected = null;
        for (final License license : licenses) {
            if (license.getType() == LicenseType.TRIAL || license.isExpired()) {
                continue;
            }
            if (selected == null || isBetter(license, selected, currentType)) {
                selected = license;
            }
        }
        return selected != null ? selected : TrialLicense.create();
    }

    private static boolean isBetter(final @NotNull License candidate, final @NotNull License selected, final @NotNull LicenseType currentType) {
        final boolean candidateCurrent = candidate.getType() == currentType;
        final boolean selectedCurrent = selected.getType() == currentType;
        if (candidateCurrent != selectedCurrent) {
            return candidateCurrent;
        }
        return candidate.getEnd().isAfter(selected.getEnd());
    }
}
