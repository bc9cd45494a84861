/*
 * Gives each JAX-RS resource method its own request timer, named from the base path, the class and
 * method Path values, and the HTTP verb. Slashes become dots and template braces are dropped, so
 * the name follows the dotted style of metric names. The timer comes from the shared
 * MetricRegistry and is wrapped in a RequestTimingFilter that is registered for that method only.
 */
package rest.feature;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Optional;

import javax.ws.rs.ConstrainedTo;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;
import javax.ws.rs.RuntimeType;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

import app.rest.filters.RequestTimingFilter;

@Provider
@ConstrainedTo(RuntimeType.SERVER)
public class MetricsFeature implements DynamicFeature {

    private final @NotNull MetricRegistry metricRegistry;
    private final @NotNull String basePath;

    public MetricsFeature(final @NotNull MetricRegistry metricRegistry, final @NotNull String basePath) {
        this.metricRegistry = metricRegistry;
        this.basePath = basePath;
    }

    @Override
    public void configure(final @NotNull ResourceInfo resourceInfo, final @NotNull FeatureContext context) {

        final Class<?> resource = resourceInfo.getResourceClass();
        final Method method = resourceInfo.getResourceMethod();
        final StringBuilder composedName = new StringBuilder(basePath);
        if (resource.isAnnotationPresent(Path.class)) {
            // Example: @Path("/clients/{id}") becomes ".clients.id"; because it already starts
            // with a dot, no extra dot is added.
            final String resourcePath = ((Path) resource.getAnnotation(Path.class)).value()
                    .replaceAll("/", ".")
                    .replaceAll("\\{", "")
                    .replaceAll("}", "");

            //metricRegistry path elements separated by '.'
            if (!resourcePath.startsWith("."))
                composedName.append(".");

            // A path with no leading slash, such as "clients", gets a dot first and becomes
            // ".clients".
            composedName.append(resourcePath);
        }
        // The method-level Path is handled the same way and appended after the class part.
        if (method.isAnnotationPresent(Path.class)) {
            final String methodPath = method.getAnnotation(Path.class).value()
                    .replaceAll("/", ".")
                    .replaceAll("\\{", "")
                    .replaceAll("}", "");
            //metricRegistry path elements separated by '.'
            if (!methodPath.startsWith("."))
                composedName.append(".");
            composedName.append(methodPath);
        }
        // Finds the first annotation whose own type is marked @HttpMethod, which covers GET, POST
        // and the other verbs, including custom ones.
        final Optional<Annotation> httpMethod =
                Arrays.stream(method.getAnnotations())
                        .filter((annotation) -> annotation.annotationType().isAnnotationPresent(HttpMethod.class))
                        .findFirst();

        if (httpMethod.isPresent()) {
            composedName.append(".");
            // The verb's simple class name in lower case, so GET appends ".get".
            composedName.append(httpMethod.get().annotationType().getSimpleName().toLowerCase());
        }
        //if a path was added, configure filter
        if (composedName.length() > basePath.length()) {
            // Example: base "api", class "/clients", method "{id}" and GET give
            // "api.clients.id.get". A method with none of these annotations leaves the builder at
            // basePath and gets no timer.
            final Timer timer = metricRegistry.timer(composedName.toString());
            context.register(new RequestTimingFilter(timer));
        }
    }
}
