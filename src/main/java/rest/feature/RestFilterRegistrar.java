/*
 * Decides, for each resource method, which cluster-related request filters JAX-RS attaches, based
 * on two marker annotations. A method with Described gets a SuspendingClusterVersionFilter built
 * from the annotation value and the ClusterStore. A method with InternalMarker gets a
 * ClusterStateRequestFilter built from the ClusterManager. A method can get both filters, one of
 * them or neither, and each registration applies only to that method.
 */
package rest.feature;

import cluster4.ClusterManager;
import cluster4.ClusterStore;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.ws.rs.ConstrainedTo;
import javax.ws.rs.RuntimeType;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

import app.annotations.Described;
import app.annotations.InternalMarker;

import app.rest.filters.ClusterStateRequestFilter;
import app.rest.filters.SuspendingClusterVersionFilter;

@Provider
@ConstrainedTo(RuntimeType.SERVER)
@LazySingleton
public class RestFilterRegistrar implements DynamicFeature {

    /**
     * Every filter that this feature creates shares these two injected collaborators.
     */
    private final @NotNull ClusterStore endpointNameSource;
    private final @NotNull ClusterManager authSource;

    @Inject
    public RestFilterRegistrar(final @NotNull ClusterStore endpointNameSource, final @NotNull ClusterManager authSource) {
        this.endpointNameSource = endpointNameSource;
        this.authSource = authSource;
    }

    @Override
    public void configure(final @NotNull ResourceInfo resourceInfo, final @NotNull FeatureContext context) {

        final Method method = resourceInfo.getResourceMethod();

        // The Described value is given to the filter together with the ClusterStore.
        if (method.isAnnotationPresent(Described.class)) {
            final String endpoint = method.getAnnotation(Described.class).value();
            // A new filter instance is created for each annotated method when JAX-RS configures
            // that method.
            context.register(new SuspendingClusterVersionFilter(endpoint, endpointNameSource));
        }

        if (method.isAnnotationPresent(InternalMarker.class)) {
            // This check is independent of the Described check above, so a method carrying both
            // annotations gets both filters.
            context.register(new ClusterStateRequestFilter(authSource));
        }
    }
}
