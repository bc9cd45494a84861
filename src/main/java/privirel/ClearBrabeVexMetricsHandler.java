/*
 * Resets the local BrabeVex metrics on request and then replies with an empty acknowledgement. The
 * metrics manager is fetched through its Provider each time a request is handled, not at
 * construction.
 */
package privirel;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import com.google.common.base.Preconditions;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import brabevex.BrabeVexMetricClearRequest;

import metrics.dropped.BrabeVexMetricsManager;

import responses.ResponseCallback;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ClearBrabeVexMetricsHandler extends AbstractRequestHandler implements RequestHandler<BrabeVexMetricClearRequest> {

    private static final Logger logger = LoggerFactory.getLogger(ClearBrabeVexMetricsHandler.class);

    private final Provider<BrabeVexMetricsManager> metricsProvider;

    @Inject
    public ClearBrabeVexMetricsHandler(final Provider<BrabeVexMetricsManager> metricsProvider) {
        this.metricsProvider = metricsProvider;
    }

    @Override
    public void handle(@NotNull final BrabeVexMetricClearRequest request, @NotNull final ResponseCallback response, @NotNull final String sender) {
        // Null checks run before logging or resetting, so a bad call neither resets metrics nor
        // replies.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");
        logger.trace("Received local dropped message metric clear request from: " + sender);

        // Reset comes first, so the acknowledgement is sent only after reset returns; if reset
        // throws, no reply is sent from here.
        metricsProvider.get().reset();
        response.reply();
    }
}
