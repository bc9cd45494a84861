/*
 * Replies with two maps of local BrabeVex metrics, one per client and one per shared group,
 * wrapped together in a single MetricStores. Both maps come from the manager obtained through the
 * Provider at handling time. Arguments are null-checked first and the request is traced without
 * the sender.
 */
package privirel;

import app.handler.AbstractRequestHandler;
import handler.RequestHandler;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import brabevex.BrabeVexMetricMapsGetRequest;

import minetra.MetricStores;

import metrics.dropped.BrabeVexMetricsManager;

import responses.ResponseCallback;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class MapGetBrabeVexMetricsHandler extends AbstractRequestHandler implements RequestHandler<BrabeVexMetricMapsGetRequest> {

    private static final Logger logger = LoggerFactory.getLogger(MapGetBrabeVexMetricsHandler.class);

    private final Provider<BrabeVexMetricsManager> metricsProvider;

    @Inject
    public MapGetBrabeVexMetricsHandler(final Provider<BrabeVexMetricsManager> metricsProvider) {
        this.metricsProvider = metricsProvider;
    }

    @Override
    public void handle(@NotNull final BrabeVexMetricMapsGetRequest request, @NotNull final ResponseCallback response, @NotNull final String sender) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");
        // Unlike the other metrics handlers, the trace line omits the sender.
        logger.trace("Received dropped message client metric map get request");

        // Each map is fetched through its own Provider.get() call; nothing here takes the two
        // reads together under a lock.
        final ImmutableMap clientStores = metricsProvider.get().getLocalClientMetrics();
        final ImmutableMap groupStores = metricsProvider.get().getLocalSharedGroupMetrics();
        // Argument order matters: the client maps go first and the shared group maps second.
        response.reply(new MetricStores(clientStores, groupStores));
    }
}
