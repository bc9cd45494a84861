/*
 * Returns dashboard node information. After null-checking request, callback and sender, it takes
 * the DashboardSnapshot from a provider and replies with its getNodeInfo result. The handler is
 * marked LazySingleton and holds only that provider, so concurrent requests share no mutable state
 * here.
 */
package app.dashboard;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import com.google.common.base.Preconditions;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import dashboard.DashboardMetricGetRequest;
import dashboard2.DashboardSnapshot;
import responses.ResponseCallback;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class MetricGetHandler extends AbstractRequestHandler implements RequestHandler<DashboardMetricGetRequest> {

    private static final Logger logger = LoggerFactory.getLogger(MetricGetHandler.class);

    /**
     * Provider resolved on each request, so the reply reflects the snapshot that get() returns at
     * handling time.
     */
    @NotNull
    private final Provider<DashboardSnapshot> provider;

    @Inject
    MetricGetHandler(@NotNull final Provider<DashboardSnapshot> provider) {
        this.provider = provider;
    }

    @Override
    public void handle(@NotNull final DashboardMetricGetRequest request,
                       @NotNull final ResponseCallback callback,
                       @NotNull final String sender) {

        //noinspection ConstantConditions
        Preconditions.checkNotNull(request, "Request must not be null");
        //noinspection ConstantConditions
        Preconditions.checkNotNull(callback, "Response must not be null");
        //noinspection ConstantConditions
        Preconditions.checkNotNull(sender, "Sender must not be null");

        // The trace guard avoids the logging call when trace level is disabled.
        if (logger.isTraceEnabled()) {
            logger.trace("Received dashboard metric get request");
        }

        // No request field is read; every caller receives the same getNodeInfo value from the
        // current snapshot.
        callback.reply(provider.get().getNodeInfo());
    }
}
