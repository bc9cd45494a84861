/*
 * A JAX-RS request filter that suspends each request and asks the cluster store asynchronously
 * about the configured feature name. It then resumes or aborts the request once the answer
 * arrives. The callback runs on whichever thread completes the future. Only RESTEasy's suspendable
 * request context works here, and any other context fails at once with a server error. A failure
 * to suspend or to start the check also ends in a 500 response.
 */
package app.rest.filters;

import cluster4.ClusterStore;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.runtime.ThrowableHelper;

import responses.ResponseFactory;

import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.jboss.resteasy.core.interception.jaxrs.SuspendableContainerRequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuspendingClusterVersionFilter implements ContainerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(SuspendingClusterVersionFilter.class);

    private final @NotNull String featureName;
    private final @NotNull ClusterStore versionService;

    public SuspendingClusterVersionFilter(
            final @NotNull String featureName,
            final @NotNull ClusterStore versionService) {

        this.featureName = featureName;
        this.versionService = versionService;
    }

    @Override
    public void filter(final @NotNull ContainerRequestContext requestContext) {
        // Without a suspendable context the request cannot be paused while the check runs.
        if (!(requestContext instanceof SuspendableContainerRequestContext)) {
            throw new InternalServerErrorException("Not able to suspend request");
        }

        final SuspendableContainerRequestContext suspendableContainerRequestContext = (SuspendableContainerRequestContext) requestContext;
        try {
            // Suspending first matters because an already completed future runs the
            // direct-executor callback at once on this thread. Resume or abortWith must then find
            // the request already suspended.
            suspendableContainerRequestContext.suspend();

            // A true result yields 503 "Endpoint not active yet", false resumes the request, and
            // null is answered with a 500.
            final ListenableFuture<Boolean> checkNotRunning = versionService.checkNodeRunning(featureName);
            // With the direct executor the callback runs on the completing thread, so it does only
            // quick response work.
            Futures.addCallback(checkNotRunning, new FutureCallback<Boolean>() {
                @Override
                public void onSuccess(@Nullable final Boolean checkNotRunning) {
                    if (null == checkNotRunning) {
                        log.debug("Not able to check cluster versions for REST API call");
                        suspendableContainerRequestContext.abortWith(ResponseFactory.internalServerError("Not able to process request"));
                    } else if (checkNotRunning) {
                        suspendableContainerRequestContext.abortWith(ResponseFactory.error(503, "Endpoint not active yet", "Not all cluster nodes support this endpoint yet, please try again later"));
                    } else {
                        suspendableContainerRequestContext.resume();
                    }
                }

                @Override
                public void onFailure(@NotNull final Throwable throwable) {
                    log.debug("Not able to check cluster versions for REST API call", throwable);
                    // A failed check is logged at debug level only, and the client gets a generic
                    // 500 message.
                    suspendableContainerRequestContext.abortWith(ResponseFactory.internalServerError("Not able to process request"));
                }
            }, MoreExecutors.directExecutor());
        } catch (final Throwable t) {
            // Covers throwables from suspend, from starting the check or from registering the
            // callback; the request is aborted with a 500.
            log.debug("Not able to check cluster versions for REST API call", t);
            suspendableContainerRequestContext.abortWith(ResponseFactory.internalServerError("Not able to process request"));
            ThrowableHelper.rethrowIfError(t);
        }
    }

}
