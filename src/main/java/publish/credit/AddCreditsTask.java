/*
 * Replenishes the per-client credit balances that ThrottlingCreditService spends on publishes, and
 * resumes reads for clients whose balance has recovered. Each run walks the shared client map and
 * locks one ClientCredits at a time. It drops entries whose channel is inactive, clamps balances
 * above the cap, and adds a randomised, load-scaled share of the shared per-tick amount to the
 * rest. When a suspended client's balance reaches the reset threshold, the run restores its
 * receive buffer and idle handler, turns auto-read back on and publishes an event. At the end of
 * the run it refreshes the gauge values, and the next run uses the stored client count to scale
 * its credits.
 */
package publish.credit;

import app.clientevents.ClientEventImpl;
import app.clientevents.ClientEventKind;
import app.clientevents.ClientEventService2;
import app.metrics2.MetricNames;
import app.runtime.ConnectionAttributes;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.hivemq.bootstrap.ClientConnection;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.sun.jna.Platform;

import config2.ConfigReader;

import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.SplittableRandom;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import publish.credit.ThrottlingCreditService.ClientCredits;

/**
 * A task that adds credits to all clients at a fixed rate. This task also sets the channels
 * back to autoread once their credits reach the configured share of the maximum, and removes
 * clients whose channel is no longer active.
 */
public class AddCreditsTask implements Runnable {

    private static final @NotNull Logger log = LoggerFactory.getLogger(AddCreditsTask.class);

    /**
     * Static, so every task instance draws from the same generator.
     */
    private static final @NotNull SplittableRandom random = new SplittableRandom();

    /**
     * Used only to publish OVERLOAD_PROTECTION_OFF events when a client's reads are resumed.
     */
    private final @NotNull ClientEventService2 throttler;
    // metrics
    private final @NotNull
    AtomicInteger averageCredits = new AtomicInteger();
    /**
     * The number of clients that received credits in the last run; besides the gauge,
     * computeScaleFactor reads it at the start of the next run.
     */
    private final AtomicInteger clientCount = new AtomicInteger();
    private final @NotNull
    AtomicInteger throttledCount = new AtomicInteger();
    private final @NotNull
    AtomicLong bufferTotal = new AtomicLong();
    /**
     * The cap on any client's balance, and the base for the reset threshold maxCredits /
     * resetDivisor.
     */
    private final int maxCredits;
    /**
     * Shared with the service's overload listeners, so its current value is read once for every
     * client that is credited.
     */
    private final @NotNull AtomicInteger creditsPerClient;
    private final double greaterFactor;
    private final double lessFactor;
    private final int randomPercentage;
    private final int minClientsForLog;
    /**
     * Divides maxCredits to give the balance at which a suspended client is resumed.
     */
    private final int resetDivisor;
    /**
     * Used as the receive buffer size when the connection reports no initial receive buffer size.
     */
    private final int fallbackBufferSize;
    private final @NotNull
    ConcurrentMap<String, ClientCredits> clients;

    /**
     * @param clients          the clients to add credits to
     * @param maxCredits       the maximum credits per client
     * @param creditsPerClient the amount of credits to add
     * @param registry         a metric registry to register metrics
     * @param configReader     a config reader to read config values from
     * @param throttler        the {@link ClientEventService2}
     */
    AddCreditsTask(final @NotNull ConcurrentMap<String, ClientCredits> clients,
                   final int maxCredits,
                   final @NotNull AtomicInteger creditsPerClient,
                   final @NotNull MetricRegistry registry,
                   final @NotNull ConfigReader configReader,
                   final @NotNull ClientEventService2 throttler) {
        this.throttler = throttler;
        this.clients = clients;
        this.maxCredits = maxCredits;
        this.creditsPerClient = creditsPerClient;
        this.greaterFactor = configReader.getDouble("throttled-clients.size-factor.greater-than");
        this.lessFactor = configReader.getDouble("throttled-clients.size-factor.less-or-equal");
        this.randomPercentage = configReader.getInt("add-credits.random-factor.percentage");
        this.resetDivisor = configReader.getInt("reset-auto-read.credits-divisor");
        this.minClientsForLog = configReader.getInt("minimum.amount-of-clients.for.math-log-calculation");
        this.fallbackBufferSize = configReader.getInt("listener.socket.receive-buffer-size.fallback");
        // Guards the integer division maxCredits / resetDivisor in run against a zero divisor.
        Preconditions.checkArgument(resetDivisor > 0, "The reset auto read divisor must be greater than zero");

        // register metrics
        registry.register(MetricNames.CREDITS_PER_TICK.getName(), (Gauge<Integer>) creditsPerClient::get);
        // Each register call throws IllegalArgumentException if the name is already registered, so
        // only one task can be built against a given registry.
        registry.register(MetricNames.AVERAGE_CREDITS.getName(), (Gauge<Integer>) averageCredits::get);
        registry.register(MetricNames.CLIENT_COUNT.getName(), (Gauge<Integer>) clientCount::get);
        registry.register(MetricNames.THROTTLED_CLIENT_COUNT.getName(), (Gauge<Integer>) throttledCount::get);
        registry.register(MetricNames.RECEIVE_BUFFER_TOTAL.getName(), (Gauge<Long>) bufferTotal::get);
    }

    /**
     * This method adds credits to the clients and sets them to autoRead if needed.
     */
    @Override
    public void run() {
        // With no clients the gauges are reset to idle values, and the average shows the full cap
        // rather than zero.
        if (clients.isEmpty()) {
            clientCount.set(0);
            averageCredits.set(maxCredits);
            throttledCount.set(0);
            bufferTotal.set(0);
            return;
        }

        // The client map is concurrent, so this iterator runs alongside consumeCredits adding
        // entries and removeClient deleting them.
        final Iterator<Map.Entry<String, ClientCredits>> iterator = clients.entrySet().iterator();
        int count = 0;
        int totalClientCount = 0;
        int throttledClients = 0;
        long bufferTotal = 0;
        long totalCredits = 0;
        long totalTotalCredits = 0;
        // Computed once per run from the client count stored by the previous run, not from the
        // current map size.
        final double factor = computeScaleFactor();
        while (iterator.hasNext()) {
            // Every visited entry is counted, including ones removed below or already at the cap,
            // and this count is the divisor for the average.
            count++;

            final Map.Entry<String, ClientCredits> clientsEntry = iterator.next();
            final ClientCredits clientCredits = clientsEntry.getValue();
            try {
                //lock
                clientCredits.lock();
                final int onDiskCredits = clientCredits.getCredits();
                // The balance is added before the inactive check, so clients removed in this run
                // still count toward the average.
                totalCredits += onDiskCredits;

                final String clientId = clientsEntry.getKey();
                final Channel channel = clientCredits.getChannel();
                if (!channel.isActive()) {
                    // This removes the entry from the shared map; the finally block still releases
                    // the lock after the continue.
                    iterator.remove();
                    continue;
                }

                //limit our client credits to the max
                if (onDiskCredits >= maxCredits) {
                    // A balance above the cap is cut back to it; clients at or above the cap get
                    // no credits and are not counted in totalClientCount.
                    if (onDiskCredits > maxCredits) {
                        clientCredits.setCredits(maxCredits);
                    }
                    continue;
                }
                totalClientCount++;

                //add our credits
                final int creditsToAdd = (int) (randomFactor() * factor * creditsPerClient.get());
                // Example: random factor 1.05, scale factor 0.7 and 100 credits per client give
                // (int) 73.5 = 73 credits.
                totalTotalCredits += creditsToAdd;
                final int updatedCredits = onDiskCredits + creditsToAdd;

                clientCredits.setCredits(updatedCredits);
                //reset
                if (updatedCredits >= (maxCredits / resetDivisor) &&
                        !channel.config().isAutoRead() &&
                        !clientCredits.isAutoRead2()) {

                    // Reached only when the new balance meets the threshold and both the channel
                    // and the stored flag show reads are paused; with a cap of 1000 and a divisor
                    // of 4 the threshold is 250.
                    final ClientConnection clientData = channel.attr(ConnectionAttributes.CLIENT_CONNECTION).get();
                    // A null initial receive buffer size falls back to the configured size.
                    final int bufferSize = Objects.requireNonNullElse(clientData.getInitialReceiveBufferMaxSize(), fallbackBufferSize);

                    if (Platform.isLinux()) {
                        // linux often doubles the buffer giving us 2x too much leeway
                        channel.config().setOption(ChannelOption.SO_RCVBUF, bufferSize / 2);
                    } else {
                        channel.config().setOption(ChannelOption.SO_RCVBUF, bufferSize);
                    }

                    //reinstall the idle state handler we previously removed
                    final Integer keepAliveTimeout = clientData.getKeepAliveTimeout();
                    // addFirst places the handler at the head of the pipeline, with only a
                    // reader-idle timeout in seconds.
                    channel.pipeline().addFirst("mqtt_keepalive_idle_notifier_handler", new IdleStateHandler(keepAliveTimeout, 0, 0, TimeUnit.SECONDS));

                    // The channel and the stored flag are both switched on, so the next run skips
                    // this block for this client.
                    channel.config().setAutoRead(true);
                    clientCredits.setAutoRead2(true);
                    if (log.isTraceEnabled()) {
                        log.trace("Automatic read from channel for client '{}' set to 'TRUE' by '{}' credits.",
                                StructuredArguments.value("clientId", clientId),
                                updatedCredits);
                    }

                    throttler.publishEvent(clientId, ClientEventKind.OVERLOAD_PROTECTION_OFF, ClientEventImpl.OverloadDeactivatedDetail.INSTANCE);
                }

                // Clients that are still suspended after the reset step count as throttled, and
                // their current receive buffer size goes into the total.
                if (!clientCredits.isAutoRead2()) {
                    final Integer option = channel.config().getOption(ChannelOption.SO_RCVBUF);
                    if (option != null) {
                        bufferTotal += option;
                    }
                    throttledClients++;
                }
            } finally {
                // Runs on every path, including the continue branches, so no lock is left held.
                clientCredits.unlock();
            }
        }

        // The map can be emptied between the isEmpty check and the loop; this guard prevents a
        // division by zero when nothing was visited.
        if (count > 0) {
            averageCredits.set((int) (totalCredits / count));
        }

        clientCount.set(totalClientCount);
        this.throttledCount.set(throttledClients);
        // The local bufferTotal shadows the field, so this.bufferTotal is needed to publish the
        // sum.
        this.bufferTotal.set(bufferTotal);

        if (log.isTraceEnabled()) {
            log.trace("Added {} credits across {} clients.", totalTotalCredits, totalClientCount);
        }
    }

    /**
     * Returns a multiplier for the per-tick credits based on the last client count; larger
     * populations get smaller shares.
     */
    private double computeScaleFactor() {

        final int size = this.clientCount.get();
        // Example: with a threshold of 100 and 1000 clients, the factor is 1 - 3/10 = 0.7; with 10
        // 000 clients it is 0.6.
        if (size > this.minClientsForLog) {
            //log10

            return 1.0 - Math.log10(size) / 10;
        }

        // Counts at or below half the threshold use lessFactor; counts above half, up to the
        // threshold itself, use greaterFactor.
        double factor = this.lessFactor;
        if (size > this.minClientsForLog / (float) 2) {
            factor = this.greaterFactor;
        }

        return factor;
    }

    /**
     * Returns a random value centered around 1
     * min: (100 - x) / 100
     * max: below (100 + x) / 100
     *
     * @return the random factor
     */
    private double randomFactor() {

        // Zero or a negative percentage turns the randomisation off.
        if (this.randomPercentage <= 0) {
            return 1;
        }

        // With a percentage of 10, nextInt(20) yields 0 to 19; adding 90 and dividing by 100 gives
        // 0.90 to 1.09.
        double result = ((double) random.nextInt(this.randomPercentage * 2) + (100 - this.randomPercentage)) / 100;
        //the minimum possible value is (100 - randomPercentage) / 100
        return result;
    }
}
