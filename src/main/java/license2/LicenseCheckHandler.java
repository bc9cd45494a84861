/*
 * Handles a join license check from another node. It fetches the license details from all nodes
 * asynchronously and leaves the decision and the reply to a LicenseCheckCallback. The handle
 * method itself never replies. The reply comes later, when the fetch future completes.
 */
package license2;

import handler.RequestHandler;

import app.license2.LicenseService;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Map;

import license3.JoinLicenseCheckRequest;
import license3.LicenseDetails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import responses.ResponseCallback;

@LazySingleton
public class LicenseCheckHandler implements RequestHandler<JoinLicenseCheckRequest> {

    private static final Logger log = LoggerFactory.getLogger(LicenseCheckHandler.class);

    private final @NotNull LicenseService licenseService;

    @Inject
    public LicenseCheckHandler(@NotNull final LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Override
    public void handle(@NotNull final JoinLicenseCheckRequest request, @NotNull final ResponseCallback response, @NotNull final String sender) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        // The sender is checked here because the callback uses it in license lookups and in
        // failure messages.
        Preconditions.checkNotNull(sender, "Sender must not be null");

        log.trace("Received license check request from {}.", sender);

        final ListenableFuture<Map<String, LicenseDetails>> licensesFuture = licenseService.fetchAll();
        // A new callback is created for each request because it holds the request, response and
        // sender of that call.
        final LicenseCheckCallback callback = new LicenseCheckCallback(licenseService, request, response, sender);
        // With the direct executor the callback runs in the thread that completes the fetch, and
        // at once if the fetch is already done.
        Futures.addCallback(licensesFuture, callback, MoreExecutors.directExecutor());
    }
}
