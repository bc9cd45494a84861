/*
 * Answers a license information request at once with details built from the currently loaded
 * license and the data directory. Nothing is asynchronous, so the reply is sent before handle
 * returns.
 */
package license2;

import handler.RequestHandler;

import storage.DataDirectory;

import app.license3.LicenseManager;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import license3.LicenseDetailsFactory;
import license3.LicenseInformationRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import responses.ResponseCallback;

/**
 * Handler for requests to fetch license information
 */
@LazySingleton
public class LicenseInfoRequestHandler implements RequestHandler<LicenseInformationRequest> {

    private static final Logger log = LoggerFactory.getLogger(LicenseInfoRequestHandler.class);

    /**
     * This field holds the LicenseManager, despite its name. Only getLicense is called on it.
     */
    private final @NotNull LicenseManager licenseService;
    /**
     * The DataDirectory is passed unchanged to LicenseDetailsFactory together with the license.
     */
    private final @NotNull DataDirectory systemInfo;

    @Inject
    public LicenseInfoRequestHandler(@NotNull final LicenseManager licenseService, @NotNull final DataDirectory systemInfo) {
        this.licenseService = licenseService;
        this.systemInfo = systemInfo;
    }

    @Override
    public void handle(@NotNull final LicenseInformationRequest request, @NotNull final ResponseCallback response, @NotNull final String sender) {

        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        log.trace("Received license information request from {}.", sender);

        // The factory gets the license as it is at the moment of the call, so each request
        // reflects the current license.
        response.reply(LicenseDetailsFactory.create(licenseService.getLicense(), systemInfo));
    }
}
