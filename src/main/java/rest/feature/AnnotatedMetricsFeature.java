/*
 * Attaches a request timer to each resource method that carries the Labelled annotation, at the
 * point where JAX-RS configures that method. The timer name is a fixed prefix plus the annotation
 * value. The timer is taken from the shared MetricRegistry, which returns the existing timer for a
 * name it already knows, so two methods with the same label share one timer.
 */
package rest.feature;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.lang.reflect.Method;

import javax.ws.rs.ConstrainedTo;
import javax.ws.rs.RuntimeType;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

import app.annotations.Labelled;
import app.rest.filters.RequestTimingFilter;

/**
 * Attach {@link RequestTimingFilter} based on {@link Labelled} annotation content.
 */
@Provider
@ConstrainedTo(RuntimeType.SERVER)
public class AnnotatedMetricsFeature implements DynamicFeature {

    private final @NotNull
    MetricRegistry metricRegistry;
    private static final @NotNull
    String metricPrefix = "com.hivemq.rest-api.endpoint.";


    public AnnotatedMetricsFeature(final @NotNull MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }


    @Override
    public void configure(final @NotNull ResourceInfo resourceInfo, final @NotNull FeatureContext context) {
        final Method method = resourceInfo.getResourceMethod();
        if (method.isAnnotationPresent(Labelled.class)) {
            // A null or empty label makes metricName throw an exception that names the resource
            // class and the method.
            final String name = metricName(method.getAnnotation(Labelled.class).value(), resourceInfo);
            //register the filter to the current resource method of the dynamic api
            final Timer timer = metricRegistry.timer(name);
            // The filter is registered through this method's context, so it times only this
            // method.
            context.register(new RequestTimingFilter(timer));
        }
    }

    private @NotNull String metricName(final @NotNull String methodName, final ResourceInfo resourceInfo) {
        Preconditions.checkNotNull(methodName, "Metric name for method " + resourceInfo.getResourceClass().getSimpleName() + "->" + resourceInfo.getResourceMethod().getName() + "cannot be null");
        Preconditions.checkArgument(!methodName.isEmpty(), "Metric name for method " + resourceInfo.getResourceClass().getSimpleName() + "->" + resourceInfo.getResourceMethod().getName() + "cannot be empty");
        // Example: the label "clients.list" gives the name
        // "com.hivemq.rest-api.endpoint.clients.list".
        return metricPrefix + methodName;
    }
}
