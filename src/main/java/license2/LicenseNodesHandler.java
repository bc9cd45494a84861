/*
 * Acknowledges a license check request at once, and in the background recomputes the connection
 * threshold from the licenses reported by all nodes. The threshold inputs come from the fetched
 * map: the CPU count, the total connections in use and the total limit. A failed fetch is only
 * logged, and the requester never learns about it.
 */
package license2;

import handler.RequestHandler;

import app.license2.LicenseService;

import app.runtime.ThrowableHelper;

import app.util.CollectionUtil;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Map;

import license3.LicenseCheckRequest;
import license3.LicenseDetails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import responses.ResponseCallback;

@LazySingleton
public class LicenseNodesHandler implements RequestHandler<LicenseCheckRequest> {

    private static final @NotNull Logger log = LoggerFactory.getLogger(LicenseNodesHandler.class);

    private final @NotNull LicenseService licenseService;

    @Inject
    public LicenseNodesHandler(@NotNull final LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Override
    public void handle(@NotNull final LicenseCheckRequest request, @NotNull final ResponseCallback response, @NotNull final String sender) {

        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        log.trace("Received license check request from {}.", sender);

        final ListenableFuture<Map<String, LicenseDetails>> licensesFuture = licenseService.fetchAll();

        // The anonymous callback captures only licenseService from the handler. It needs nothing
        // else from the request.
        final FutureCallback<Map<String, LicenseDetails>> callback = new FutureCallback<Map<String, LicenseDetails>>() {
            @Override
            public void onSuccess(@Nullable final Map<String, LicenseDetails> licenseDetails) {
                checkThresholds(licenseDetails);
            }

            private void checkThresholds(@Nullable final Map<String, LicenseDetails> licenseDetails) {
                // A null map is ignored without a threshold check or a log entry.
                if(licenseDetails == null) {
                    return;
                }

                // The CPU count takes the place of the new connection count in the threshold
                // check.
                final int newNodeConnections = CollectionUtil.getCpuCount(licenseDetails);
                final int usedConnections = CollectionUtil.getTotalConnections(licenseDetails);
                final int licenseLimit = CollectionUtil.getTotalLimit(licenseDetails);

                // The future returned by checkThreshold is not observed here, so its result and
                // any failure go unhandled in this class.
                licenseService.checkThreshold(newNodeConnections, usedConnections, licenseLimit);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                // The throwable is passed to rethrowIfError before the fetch failure is logged.
                ThrowableHelper.rethrowIfError(throwable);
                log.error("Not able to fetch license information from all nodes", throwable);
            }
        };

        // If licensesFuture is already complete, the direct executor runs the callback here,
        // before the reply below is sent.
        Futures.addCallback(licensesFuture, callback, MoreExecutors.directExecutor());

        // The empty reply does not wait for the fetch or the threshold check.
        response.reply();
    }
}
