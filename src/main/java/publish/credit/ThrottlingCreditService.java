/*
 * Throttles clients by charging each inbound publish a credit cost and pausing reads on a channel
 * whose balance runs out. The cost of a publish is the moving average of recent processing times
 * for its topic's shard, multiplied for retained messages and scaled by core count. When a balance
 * reaches zero, the service shrinks the socket receive buffer, disables auto-read, removes the
 * idle handler and publishes an event. An AddCreditsTask on a single-thread scheduler refills the
 * balances and undoes this. Two overload-level listeners shrink the per-tick refill as load rises,
 * and a shutdown hook stops the scheduler.
 */
package publish.credit;

import app.clientevents.ClientEventImpl;
import app.clientevents.ClientEventKind;
import app.clientevents.ClientEventService2;
import app.runtime.ConnectionAttributes;
import app.runtime.ThreadFactories;

import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import com.codahale.metrics.InstrumentedScheduledExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ClientConnection;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.sun.jna.Platform;

import config2.ConfigReader;

import publish.PublishMessage;

import app.overload.api.OverloadLevel;
import app.connect.registry.ConnectRateRegistry;
import app.overload.OverloadProtection;

import routing.ShardRouter;

import app.cluster4.ClusterIdGenerator;

import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import net.logstash.logback.argument.StructuredArguments;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The credit service which makes sure that the broker is not overloaded and that specific publishes are deprioritised.
 * Publishes that are more costly are also deprioritised.
 */
@LazySingleton
public class ThrottlingCreditService implements CreditService {

    /**
     * Keyed by client id and shared with AddCreditsTask, which iterates it and removes inactive
     * clients while consumeCredits and removeClient change it concurrently.
     */
    @VisibleForTesting
    public final @NotNull ConcurrentMap<String, ClientCredits> clients = new ConcurrentSkipListMap<>();
    private static final @NotNull Logger log = LoggerFactory.getLogger(ThrottlingCreditService.class);
    private final @NotNull ClientEventService2 throttlingService;
    @VisibleForTesting
    final @NotNull MovingAverage[] averages;
    /**
     * The credits added per tick, shared by reference with AddCreditsTask and rewritten by the
     * overload listeners.
     */
    private final @NotNull AtomicInteger addCredits;
    /**
     * The latest levels reported by the connect-rate registry and by overload protection; each
     * listener compares its new level against the other's stored one.
     */
    private final @NotNull AtomicReference<OverloadLevel> tierState = new AtomicReference<>(OverloadLevel.NONE);
    private final @NotNull AtomicReference<OverloadLevel> secondaryTierState = new AtomicReference<>(OverloadLevel.NONE);
    private final int publishCredits;
    private final int minSubscriberFactor;
    private final int averageWindowSize;
    private final int retainedPublishFactor;
    private final int suspendedReceiveBufferSize;
    @VisibleForTesting
    final int processorCount;
    private final int averageCount;
    /**
     * Set by startAddCreditsTask during construction and only read by shutdown.
     */
    private @Nullable ListeningScheduledExecutorService scheduler;

    @Inject
    ThrottlingCreditService(final @NotNull ConfigReader configReader,
                            final @NotNull ConnectRateRegistry connectRateRegistry,
                            final @NotNull OverloadProtection overloadProtection,
                            final @NotNull MetricRegistry registry,
                            final @NotNull ClusterIdGenerator clusterIdGenerator,
                            final @NotNull ShutdownHookRegistry shutdownHookRegistry,
                            final @NotNull ClientEventService2 throttlingService) {
        this.throttlingService = throttlingService;

        final int defaultPublishCost = configReader.getInt("publish.cost.default");
        final int addCreditsPerTick = configReader.getInt("initial.client-credits.per-tick");
        this.averageWindowSize = configReader.getInt("moving.average.window.size");
        this.minSubscriberFactor = configReader.getInt("min.subscriber.count.factor");
        this.averageCount = configReader.getInt("moving.average.count");
        this.retainedPublishFactor = configReader.getInt("retained.publish.factor");
        this.averages = new MovingAverage[averageCount];
        this.publishCredits = configReader.getInt("initial.client-credits.publish");
        this.suspendedReceiveBufferSize = configReader.getInt("listener.socket.receive-buffer-size.while-suspended");
        this.addCredits = new AtomicInteger(addCreditsPerTick);
        this.processorCount = Runtime.getRuntime().availableProcessors();

        // Every shard starts at the default publish cost, so publishes are priced at that cost
        // until real samples arrive.
        for (int i = 0; i < averageCount; i++) {
            MovingAverage average = new MovingAverage(averageWindowSize, defaultPublishCost);
            this.averages[i] = average;

        }

        // The scheduler starts inside the constructor, and the first refill runs with no initial
        // delay.
        registerStateListeners(connectRateRegistry, overloadProtection, addCreditsPerTick);
        startAddCreditsTask(configReader, registry, clusterIdGenerator);
        shutdownHookRegistry.register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "Acmebroker Publish Credit Service Shutdown";
            }

            @Override
            public @NotNull ShutdownHook.ShutdownPriority priority() {
                return ShutdownHook.ShutdownPriority.MEDIUM;
            }

            @Override
            public void run() {
                ThrottlingCreditService.this.shutdown();
            }
        });
    }

    /**
     * Stops further scheduled refills.
     */
    public void shutdown() {
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }

    private void registerStateListeners(final @NotNull ConnectRateRegistry connectRateRegistry,
                                        final @NotNull OverloadProtection overloadProtection,
                                        final int addCreditsPerTick) {

        // The higher of the two levels decides the refill: each listener writes only when its
        // level is at least the other's. Example with 1000 per tick: level 0 gives 1000, level 1
        // gives 1000 / 4 = 250, level 2 gives 1000 / 9 = 111.
        connectRateRegistry.addListener(overloadLevel -> {
            tierState.set(overloadLevel);
            if (overloadLevel.getLevel() >= secondaryTierState.get().getLevel()) {
                //compute the add credits
                addCredits.set(addCreditsPerTick / (int) Math.pow(overloadLevel.getLevel() + 1, 2));
            }
        });
        overloadProtection.addListener(overloadLevel -> {
            secondaryTierState.set(overloadLevel);
            if (overloadLevel.getLevel() >= tierState.get().getLevel()) {
                //compute the add credits
                addCredits.set(addCreditsPerTick / (int) Math.pow(overloadLevel.getLevel() + 1, 2));
            }
        });
    }


    /**
     * Starts the background task that adds the credits every X milli seconds.
     *
     * @param configReader       the config reader
     * @param registry           the metric registry
     * @param clusterIdGenerator the cluster id generator
     */
    private void startAddCreditsTask(final @NotNull ConfigReader configReader,
                                     final @NotNull MetricRegistry registry,
                                     final @NotNull ClusterIdGenerator clusterIdGenerator) {
        // The cluster id is appended to the pool name so that the executor threads can be told
        // apart per cluster.
        final String poolName = "acmebroker-publish-credit-service-scheduled-executor-%d," + clusterIdGenerator.getClusterId();
        final ThreadFactory threadFactory = ThreadFactories.newThreadFactory(poolName);
        scheduler =
                MoreExecutors.listeningDecorator(
                        new InstrumentedScheduledExecutorService(
                                Executors.newSingleThreadScheduledExecutor(threadFactory), registry,
                                "com.acmebroker.publish-credit-service.scheduled-executor"));

        // A value in milliseconds; with a fixed delay, each run starts that long after the
        // previous one ends, so runs never overlap on the single thread.
        final long addCreditsRate = configReader.getLong("publish.service.add-credits.rate");
        // publishCredits is passed as the task's cap, so refills never raise a balance above the
        // initial allowance.
        scheduler.scheduleWithFixedDelay(
                new AddCreditsTask(clients, publishCredits, addCredits, registry, configReader, throttlingService),
                0L, addCreditsRate, TimeUnit.MILLISECONDS);
    }

    @Override
    public void recordPublishCost(final @NotNull PublishMessage publish, final int subscriptions) {
        Preconditions.checkNotNull(publish, "A publish must never be null");
        final String topic = publish.getTopic();

        // The cost is the time in milliseconds since the publish's timestamp, multiplied by a
        // subscriber weight.
        long processCost = System.currentTimeMillis() - publish.getTimestamp();
        // minSubscriberFactor must be positive, or this divides by zero. Example with a factor of
        // 10: 7 subscriptions weigh 1, 35 weigh 3, so a latency of 4 ms records 12.
        final int subscribers =  ((subscriptions < minSubscriberFactor) ? 1 : (subscriptions / minSubscriberFactor));
        processCost = processCost * subscribers;

        //cap the cost to the int range
        processCost = processCost > Integer.MAX_VALUE ? Integer.MAX_VALUE : processCost;
        //filter out ridiculously high values to not skew our moving average calculation
        final long maxCost = (long) publishCredits * averageWindowSize;
        // Example: 500 initial credits and a window of 100 cap a single sample at 50 000, so one
        // slow publish cannot dominate the average.
        processCost = Math.min(processCost, (maxCost > Integer.MAX_VALUE ? Integer.MAX_VALUE : maxCost));

        //add the new value to the moving average
        final MovingAverage movingAverage = averages[ShardRouter.shardIndex(topic, averageCount)];
        movingAverage.add((int) processCost);
    }

    @Override
    public void removeClient(final @NotNull Channel channel) {
        Preconditions.checkNotNull(channel, "A channel must never be null");
        final String clientId = channel.attr(ConnectionAttributes.CLIENT_CONNECTION).get().getClientId();
        // Without a client id there is no map entry to remove.
        if (clientId == null) {
            return;
        }
        clients.remove(clientId);
    }

    @Override
    public void consumeCredits(final @NotNull Channel channel, final @NotNull PublishMessage publish) {
        Preconditions.checkNotNull(channel, "A channel must never be null");
        Preconditions.checkNotNull(publish, "A publish must never be null");


        // An inactive channel is removed and not charged.
        if (!channel.isActive()) {
            removeClient(channel);
            return;
        }

        // The cost is computed before the lock is taken, since it depends only on the shared
        // averages.
        final int publishCost = this.getPublishCost(publish);

        final String clientId = channel.attr(ConnectionAttributes.CLIENT_CONNECTION).get().getClientId();
        if (clientId == null) {
            return;
        }

        // A client's first publish creates its entry with the full initial allowance and auto-read
        // marked on.
        final ClientCredits clientCredit = clients.computeIfAbsent(clientId,
                id -> new ClientCredits(channel, this.publishCredits, true));

        try {
            clientCredit.lock();
            // Example: a balance of 30 and a cost of 50 give -20, which takes the suspend branch.
            final int credits = clientCredit.getCredits() + (-1 * publishCost);
            //if out of credits put channel on auto read off
            if (credits <= 0) {
                // Suspension happens only while reads are still on, so a client already paused is
                // not suspended twice and gets no second event.
                if (channel.config().isAutoRead()) {
                    if (Platform.isLinux()) {
                        // linux often doubles the buffer giving us 2x too much leeway
                        channel.config().setOption(ChannelOption.SO_RCVBUF, this.suspendedReceiveBufferSize / 2);
                    } else {
                        channel.config().setOption(ChannelOption.SO_RCVBUF, this.suspendedReceiveBufferSize);
                    }

                    channel.config().setAutoRead(false);
                    clientCredit.setAutoRead2(false);
                    try {
                        // Removed so no reader-idle events fire while reads are paused;
                        // AddCreditsTask adds the handler back on resume, and a pipeline without
                        // one throws NoSuchElementException, which is caught below.
                        channel.pipeline().remove(IdleStateHandler.class);
                    } catch (final NoSuchElementException e) {
                        if (log.isTraceEnabled()) {
                            log.trace("Could not remove IdleStateHandler from the pipeline because it was not on the pipeline.", e);
                        }
                    }

                    if (log.isTraceEnabled()) {
                        log.trace("Automatic read from channel for client '{}' set to 'FALSE' by '{}' credits.",
                                StructuredArguments.value("clientId", clientId), credits);
                    }
                    throttlingService.publishEvent(clientId, ClientEventKind.OVERLOAD_PROTECTION_ON, ClientEventImpl.OverloadActivatedDetail.INSTANCE);
                }
                // Negative balances are clamped to zero, so refills always start from zero rather
                // than paying off a debt.
                clientCredit.setCredits(0);
            } else {
                clientCredit.setCredits(credits);
            }
        } finally {
            clientCredit.unlock();
        }
    }

    @Override
    public int getPublishCost(final @NotNull PublishMessage publish) {
        Preconditions.checkNotNull(publish, "A publish must never be null");
        int cost;
        // Uses the same shard mapping as recordPublishCost, so the price reflects the latencies
        // recorded for topics in that shard.
        final int shard = ShardRouter.shardIndex(publish.getTopic(), averageCount);
        final MovingAverage movingAverage = averages[shard];
        cost = movingAverage.getAverage();
        if (publish.isRetain()) {
            cost = cost * retainedPublishFactor;
        }

        // scale the cost for the number of cores on the broker
        //1 -> 8/1 = 8
        //2 -> 8/2 = 4
        //4 -> 8/4 = 2
        //6 -> 8/6 = 1
        //8 -> 8/8 = 1
        //16 -> 8/16 = 0 (need to make sure its > 0)
        cost = (8 * cost) / processorCount;
        // Example: an average of 12 with a retained factor of 2 on 4 cores gives 24 * 8 / 4 = 48;
        // the floor of 1 means a publish is never free.
        return Math.max(cost, 1);
    }

    public int getClientCredits(String clientId) {
        final ClientCredits clientCredits = clients.get(clientId);
        if (clientCredits == null) {
            // A client not yet tracked reports the initial allowance, the same balance
            // consumeCredits would create for it.
            return publishCredits;
        }
        return clientCredits.getCredits();
    }

    /**
     * The balance and suspension flag for one client. The lock serializes the read-modify-write in
     * consumeCredits against AddCreditsTask, and the volatile fields let readers without the lock,
     * such as getClientCredits, see the latest values.
     */
    public static class ClientCredits {

        private final @NotNull Channel channel;
        private volatile int credits;
        /**
         * Tracks whether the service has paused this client; AddCreditsTask checks it together
         * with the channel's own auto-read setting before resuming.
         */
        private volatile boolean autoRead;
        private final @NotNull Lock lock = new ReentrantLock();

        ClientCredits(final @NotNull Channel channel, final int credits, final boolean autoRead) {
            this.channel = channel;
            this.credits = credits;
            this.autoRead = autoRead;
        }

        public int getCredits() {
            return credits;
        }

        public boolean isAutoRead2() {
            return autoRead;
        }

        public void setCredits(final int credits) {
            this.credits = credits;
        }

        public void setAutoRead2(final boolean autoRead) {
            this.autoRead = autoRead;
        }

        public void lock() {
            lock.lock();
        }

        public void unlock() {
            lock.unlock();
        }

        public @NotNull Channel getChannel() {
            return channel;
        }

    }
}
