package app.rest.filters;

import com.codahale.metrics.Timer;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

/**
 * A {@link ContainerRequestFilter} and {@link ContainerResponseFilter}
 * which measures bookend timing on {@code filter(...)}.
 */
public class RequestTimingFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private final @NotNull Timer timer;
    /**
     * Set by the request filter and stopped by the response filter. It stays null until a request
     * has passed through this instance.
     */
    private @Nullable Timer.Context timerContext;

    public RequestTimingFilter(final @NotNull Timer timer) {
        this.timer = timer;
    }

    @Override
    public void filter(final @NotNull ContainerRequestContext requestContext) {
        timerContext = timer.time();
    }

    @Override
    public void filter(
            final @NotNull ContainerRequestContext requestContext,
            final @NotNull ContainerResponseContext responseContext) {

        // Before any request has been seen there is nothing to stop, so the response is simply not
        // timed.
        if (null != timerContext) {
            timerContext.stop();
        }
    }

}
