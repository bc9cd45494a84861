package app.rest.filters;

import com.codahale.metrics.Timer;
import com.hivemq.extension.sdk.api.annotations.NotNull;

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
     * Each request keeps its own context as a property of that request, set by the request filter
     * and stopped by the response filter.
     */
    private static final @NotNull String TIMER_CONTEXT_PROPERTY =
            RequestTimingFilter.class.getName() + ".timerContext";

    public RequestTimingFilter(final @NotNull Timer timer) {
        this.timer = timer;
    }

    @Override
    public void filter(final @NotNull ContainerRequestContext requestContext) {
        requestContext.setProperty(TIMER_CONTEXT_PROPERTY, timer.time());
    }

    @Override
    public void filter(
            final @NotNull ContainerRequestContext requestContext,
            final @NotNull ContainerResponseContext responseContext) {

        // If the request filter did not run for this request there is nothing to stop, so the
        // response is simply not timed.
        final Object context = requestContext.getProperty(TIMER_CONTEXT_PROPERTY);
        if (context instanceof Timer.Context) {
            ((Timer.Context) context).stop();
        }
    }

}
