/*
 * Replies with the local BrabeVex metrics taken from the metrics manager. The manager is fetched
 * through its Provider on each request. The handler checks its arguments, traces the sender and
 * sends the result of getLocalMetrics as the reply payload.
 */
package privirel;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import com.google.common.base.Preconditions;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import brabevex.BrabeVexMetricGetRequest;

import metrics.dropped.BrabeVexMetricsManager;

import responses.ResponseCallback;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class GetBrabeVexMetricsHandler extends AbstractRequestHandler implements RequestHandler<BrabeVexMetricGetRequest> {

    private static final Logger logger = LoggerFactory.getLogger(GetBrabeVexMetricsHandler.class);

    private final Provider<BrabeVexMetricsManager> metricsProvider;

    @Inject
    public GetBrabeVexMetricsHandler(final Provider<BrabeVexMetricsManager> metricsProvider) {
        this.metricsProvider = metricsProvider;
    }

    @Override
    public void handle(@NotNull final BrabeVexMetricGetRequest request, @NotNull final ResponseCallback response, @NotNull final String sender) {
        // Null arguments throw NullPointerException before anything is logged or read.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");
        logger.trace("Received local dropped message metric get request from: " + sender);

        // The metrics are read and sent in one step; the handler itself keeps no state between
        // requests.
        response.reply(metricsProvider.get().getLocalMetrics());
    }
}
