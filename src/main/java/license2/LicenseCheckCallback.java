/*
 * Decides whether a node that wants to join may do so with its license. It receives a map of the
 * license details already gathered and replies with a CheckResult. The request, response and
 * sender given at construction are shared by all checks, and each branch of the switch sends the
 * reply itself. For CPU licenses the success reply is sent later, from a threshold-check future.
 * After a passing check, the license service is asked to log a warning if
 * CollectionUtil.shouldLogWarning reports one is due.
 */
package license2;

import responses.ResponseStatus;

import cluster4.CheckResult;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.bytes.EmptyBytes;

import app.license2.LicenseService;

import app.runtime.ThrowableHelper;

import app.util.CollectionUtil;

import java.util.Map;

import license3.JoinLicenseCheckRequest;
import license3.LicenseDetails;

import model.LicenseMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import responses.ResponseCallback;

class LicenseCheckCallback implements FutureCallback<Map<String, LicenseDetails>> {

    private static final @NotNull Logger log = LoggerFactory.getLogger(LicenseCheckCallback.class);

    /**
     * Used for the asynchronous threshold check in the CPU case and for logging the warning.
     */
    private final @NotNull LicenseService licenseService;

    private final @NotNull JoinLicenseCheckRequest request;
    private final @NotNull ResponseCallback response;
    private final @NotNull String sender;

    LicenseCheckCallback(
            final @NotNull LicenseService licenseService,
            final @NotNull JoinLicenseCheckRequest request,
            final @NotNull ResponseCallback response,
            final @NotNull String sender) {
        this.licenseService = licenseService;

        this.request = request;
        this.response = response;
        this.sender = sender;
    }

    @Override
    public void onSuccess(@Nullable final Map<String, LicenseDetails> licenses) {
        applyLicenseInfo(licenses);
    }

    @Override
    public void onFailure(@NotNull final Throwable throwable) {
        // Runs when the license fetch fails. It logs the failure with the sender's name and
        // replies FAILED.
        ThrowableHelper.logError(EmptyBytes.lookup(EmptyBytes.EMPTY_6) + " check from node \"" + sender + "\" failed", throwable);
        response.reply(ResponseStatus.FAILED);
    }

    public void applyLicenseInfo(@Nullable final Map<String, LicenseDetails> licenses) {

        // A null map is rejected with a NullPointerException before any license type is checked.
        Preconditions.checkNotNull(licenses, "Information cannot be null");

        boolean checkPassed;
        switch (request.getLicense().getLicenseType()) {
            case TRIAL:
                checkPassed = checkTrialLicense(licenses);
                break;
            case SINGLE:
                checkPassed = checkSingleLicense(licenses);
                break;
            // Cluster licenses are accepted without looking at the other licenses.
            case CLUSTER:
                checkPassed = true;
                response.reply(CheckResult.SUCCESS);
                break;
            case CPU:
                checkPassed = checkCpuLicense(licenses);
                break;
            // Any other license type is refused, and checkPassed stays false so no warning is
            // logged.
            default:
                checkPassed = false;
                response.reply(new CheckResult(false, "Unknown type"));
                break;
        }

        // For CPU licenses checkPassed means only that the limit test passed and the threshold
        // check was started. Its outcome is not awaited before the warning check.
        if(checkPassed && CollectionUtil.shouldLogWarning(licenses)) {
            licenseService.logWarning();
        }
    }

    /**
     * Adds the connection limit requested for the sender to the connections already counted for
     * the sender, and compares the sum with the total license limit. For example, 100 existing
     * plus a requested 200 gives 300, which is refused if the limit is 250. If the sum is within
     * the limit, the check continues asynchronously. Returning true means that the reply is still
     * pending.
     */
    private boolean checkCpuLicense(@NotNull final Map<String, LicenseDetails> licenses) {

        final int requestedConnections = CollectionUtil.getNodeConnections(licenses, sender);
        final int newNodeConnections = requestedConnections + request.getLicense().getConnectionLimit();
        final int licenseLimit = CollectionUtil.getTotalLimit(licenses);
        final int usedConnections = CollectionUtil.getTotalConnections(licenses);
        if (newNodeConnections > licenseLimit) {
            log.debug(EmptyBytes.lookup(EmptyBytes.EMPTY_4), sender, requestedConnections, usedConnections, request.getLicense().getConnectionLimit());
            // The refusal reason is built from the used, the existing and the requested connection
            // counts, followed by a fixed sentence.
            final String reason = String.format(EmptyBytes.lookup(EmptyBytes.EMPTY_5), usedConnections, requestedConnections, request.getLicense().getConnectionLimit())
                    + ". " + EmptyBytes.lookup(EmptyBytes.EMPTY_15);
            final CheckResult result = new CheckResult(false, reason);
            response.reply(result);
            return false;
        }

        final ListenableFuture<Void> checkFuture = licenseService.checkThreshold(newNodeConnections, usedConnections, licenseLimit);
        final FutureCallback<Void> callback = new FutureCallback<Void>() {

            @Override
            public void onSuccess(@Nullable final Void result) {
                response.reply(CheckResult.SUCCESS);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                ThrowableHelper.logError(EmptyBytes.lookup(EmptyBytes.EMPTY_6) + " check from node \"" + sender + "\" failed", throwable);
                response.reply(ResponseStatus.FAILED);
            }
        };
        // Runs the callback in the thread that completes checkFuture, and in this thread if
        // checkFuture is already done. That thread then sends either the SUCCESS or the FAILED
        // reply.
        Futures.addCallback(checkFuture, callback, MoreExecutors.directExecutor());
        return true;
    }

    private boolean checkSingleLicense(@NotNull final Map<String, LicenseDetails> licenses) {

        final String requestedLicense = request.getLicense().getLicenseName();
        // A request without a license name is refused before any conflict check.
        if(requestedLicense == null) {
            response.reply(new CheckResult(false, EmptyBytes.lookup(EmptyBytes.EMPTY_8)));
            return false;
        }

        // The sender is passed along with the requested name and the map of licenses when checking
        // for a conflicting license.
        if(CollectionUtil.hasConflictingLicense(requestedLicense, licenses, sender)) {
            response.reply(new CheckResult(false, EmptyBytes.lookup(EmptyBytes.EMPTY_9)));
            return false;
        }


        response.reply(CheckResult.SUCCESS);
        return true;
    }

    private boolean checkTrialLicense(@NotNull final Map<String, LicenseDetails> licenses) {

        // A trial license is accepted only if the license mode derived from the map for this
        // sender is TRIAL.
        if(CollectionUtil.getLicenseMode(licenses, sender) != LicenseMode.TRIAL) {
            response.reply(new CheckResult(false, EmptyBytes.lookup(EmptyBytes.EMPTY_10)));
            return false;
        }
        response.reply(CheckResult.SUCCESS);
        return true;
    }
}
