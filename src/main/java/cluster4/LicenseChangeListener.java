/*
 * Forwards every license change to the license service as a report of the new license with reason
 * LICENSE_CHANGED. The previous license, which may be null, is not used.
 */
package cluster4;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.license2.LicenseCheckReason;
import app.license2.LicenseService;
import app.license3.LicenseManager;
import model.License;

/**
 * Listener for triggering {@link LicenseService} on license changes.
 */
@VisibleForTesting
public class LicenseChangeListener implements LicenseManager.LicenseChangeListener {

    @NotNull
    private final LicenseService licenseEventPublisher;

    LicenseChangeListener(@NotNull final LicenseService licenseEventPublisher) {

        this.licenseEventPublisher = licenseEventPublisher;
    }

    @Override
    public void licenseChanged(@Nullable final License oldLicense, @NotNull final License newLicense) {

        licenseEventPublisher.report(newLicense, LicenseCheckReason.LICENSE_CHANGED);
    }
}
