/*
 * Gates each channel's CONNECT behind a per-listener token bucket. Throttling applies when the
 * listener has its own limit, or when dynamic throttling is on and the overload level is not NONE.
 * State for a listener is built once on first use and shared by all its channels. A CONNECT that
 * finds too few tokens stops its channel's auto-read and waits in the listener's bounded queue, or
 * is rejected when the queue is full. One drain task per listener, guarded by a flag, rejects
 * entries that waited too long and retries the head on its own channel's event loop. An admitted
 * CONNECT resumes reading and is passed on, and the handler then removes itself from that
 * channel's pipeline.
 */
package app.connect.throttle;

import com.codahale.metrics.Counter;
import com.hivemq.bootstrap.ClientConnection;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.bootstrap.netty.NettyConfiguration;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.metrics2.MetricSet;

import reasoncodes.ConnectFailureReason;
import app.connect.message.ConnectMessage;
import app.connect.dynamic.DynamicThrottleSwitch;
import app.connect.registry.ConnectRateRegistry;
import app.connect.rejector.ConnectRejector;
import app.listener.ConnectedListener;
import app.listener.ListenerLimits;
import app.overload.api.OverloadLevel;
import app.runtime.ConnectionAttributes;

import config2.ConfigReader;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.Attribute;

import java.time.Duration;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles incoming CONNECT messages.
 * Comprised of two parts:
 * <ul>
 * <li>A configurable limit on the receive rate per listener
 * <li>A limit on the receive rate when the global overload protection is active.
 * </ul>
 */
@LazySingleton
@ChannelHandler.Sharable
public class ConnectThrottlingHandler extends SimpleChannelInboundHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectThrottlingHandler.class);

    /**
     * Token cost of a single CONNECT without overload, also the number of tokens refilled per period.
     */
    private static final int BURST_SIZE = 100;

    /**
     * One state per listener, created lazily in handleConnect; the shown code never removes
     * entries.
     */
    @NotNull
    private final ConcurrentMap<ConnectedListener, ThrottleState> throttleStates = new ConcurrentHashMap<>();
    @NotNull
    private final NanoClock clock;
    @NotNull
    private final ConnectRejector responder;
    @NotNull
    private final ConnectRateRegistry overloadMonitor;
    @NotNull
    private final EventLoopGroup eventLoopGroup;
    /**
     * Dynamic throttling needs both the config flag and the switch; when this is false, the
     * overload level is never read or registered for.
     */
    private final boolean dynamicEnabled;
    /**
     * Used to build default limits for listeners that report none of their own.
     */
    private final int lowestOplLimit;
    /**
     * Scales the refill period into the delay between drain runs.
     */
    private final double feedbackToTimeBetween;
    /**
     * Divides the burst size to give the queue's capacity.
     */
    private final double inflightToQueue;
    /**
     * Scales the product of drain delay and queue capacity into the longest time a queued CONNECT
     * may wait.
     */
    private final double timeoutFactor;
    /**
     * Exponent applied to the overload level when growing the per-CONNECT token cost.
     */
    private final double tokenBucketCostExponent;

    @NotNull
    private final Counter rejectedCounter;

    /**
     * All tuning values are read once here, so a configuration change needs a new handler; queue
     * drains are scheduled on the child event loop group.
     */
    @Inject
    ConnectThrottlingHandler(@NotNull final NanoClock clock,
                             @NotNull final ConfigReader configuration,
                             @NotNull final ConnectRejector responder,
                             @NotNull final ConnectRateRegistry overloadMonitor,
                             @NotNull final NettyConfiguration nettyConfiguration,
                             @NotNull final DynamicThrottleSwitch dynamicThrottleSwitch,
                             @NotNull final MetricSet metricSet) {
        this.clock = clock;
        this.responder = responder;
        this.overloadMonitor = overloadMonitor;
        this.eventLoopGroup = nettyConfiguration.getChildEventLoopGroup();
        rejectedCounter = metricSet.rejectedCounter();

        dynamicEnabled = configuration.getBoolean("connect_throttling.dynamic_enabled")
                && dynamicThrottleSwitch.isEnabled();
        lowestOplLimit = configuration.getInt("connect_throttling.lowest_opl_limit");
        feedbackToTimeBetween = configuration.getDouble("connect_throttling.feedback_to_time_between");
        inflightToQueue = configuration.getDouble("connect_throttling.inflight_to_queue");
        timeoutFactor = configuration.getDouble("connect_throttling.timeout_factor");
        tokenBucketCostExponent = configuration.getDouble("connect_throttling.token_bucket_cost_exponent");
    }

    /**
     * Called at most once per listener, as the mapping function of
     * ConcurrentHashMap.computeIfAbsent. Worked case: a connect rate of 50 gives a refill period
     * of 20,000,000 ns; with a burst size of 10 the bucket holds 10*100 = 1000 tokens and regains
     * 100 every 20 ms, which is 50 base-cost CONNECTs per second after a burst of 10.
     */
    @NotNull
    private ThrottleState createThrottleState(final @NotNull ConnectedListener connectedListener) {
        final Optional<ListenerLimits> limitsOptional = connectedListener.getLimits();
        final ListenerLimits limits = limitsOptional.orElse(new ListenerLimits(lowestOplLimit));
        final Queue<QueuedConnect> queue = new ConcurrentLinkedQueue<>();
        // Nanoseconds per refill period, derived from the allowed CONNECTs per second.
        final long refillRate = (long) (Duration.ofSeconds(1).toNanos() / limits.getConnectRate());
        final long burstSize = limits.getBurstSize();
        final TokenBucket tokenBucket = new TokenBucket(
                burstSize,
                BURST_SIZE,
                refillRate,
                clock.getNanoTime()
        );
        // With a feedback factor of 1.0, the drain task runs every 20 ms in the example above,
        // once per refill period.
        final long delayNanos = (long) Math.ceil(refillRate * feedbackToTimeBetween);
        // With inflight-to-queue 0.5 and burst 10 the queue holds 20 CONNECTs. Truncation can make
        // the quotient 0, and then every throttled CONNECT is rejected.
        final long queueLimit = (long) (limits.getBurstSize() / inflightToQueue);
        // With timeout factor 2 this is 20 ms * 20 * 2 = 800 ms.
        final long maxWaitNanos = (long) Math.ceil(delayNanos * queueLimit * timeoutFactor);
        // Register the listener for changes in the overload level
        if (dynamicEnabled) {
            // Registers one logging limiter per listener with the rate registry;
            // limitsOptional.isPresent() tells it whether the listener's own limit stays in force
            // once the level returns to NONE.
            overloadMonitor.register(
                    new ConnectRateLimiter(
                            connectedListener.getName(),
                            limitsOptional.isPresent(),
                            limits.getConnectRate(),
                            tokenBucketCostExponent,
                            BURST_SIZE
                    ));
        }
        // hasListenerLimit makes shouldThrottle apply the bucket even when there is no overload.
        return new ThrottleState(tokenBucket, queue, queueLimit, maxWaitNanos, this, connectedListener.getLimits().isPresent(), delayNanos);
    }

    /**
     * Entry point for a fresh CONNECT: now and receivedAt are the same instant, and the channel
     * must already carry its ClientConnection attribute.
     */
    public void handleConnect(final @NotNull ChannelHandlerContext ctx, final @NotNull ConnectMessage msg) {
        final Attribute<ClientConnection> clientConnectionAttribute = ctx.channel().attr(ConnectionAttributes.CLIENT_CONNECTION);
        final ClientConnection clientConnection = clientConnectionAttribute.get();
        final ConnectedListener connectedListener = clientConnection.getConnectedListener();
        final ThrottleState throttleState = throttleStates.computeIfAbsent(connectedListener, this::createThrottleState);
        final long now = clock.getNanoTime();
        processConnect(clientConnection, ctx, msg, now, now, throttleState);
    }

    /**
     * Shared by fresh and queued CONNECTs. receivedAt keeps the first arrival time, so a re-queued
     * CONNECT's timeout counts from when it first came in, while now drives the token refill.
     */
    private void processConnect(@NotNull final ClientConnection clientConnection,
                                @NotNull final ChannelHandlerContext ctx,
                                @NotNull final ConnectMessage msg,
                                final long now,
                                final long receivedAt,
                                @NotNull final ThrottleState throttleState) {
        final TokenBucket tokenBucket = throttleState.getTokenBucket();
        final Queue<QueuedConnect> queue = throttleState.getQueue();
        final long queueLimit = throttleState.getQueueLimit();
        final long activeCost;
        // Under dynamic throttling each CONNECT costs more as the level rises, capped at the
        // bucket capacity. With exponent 2 and a level value of 4, cost = min(1000, 100 + 16) =
        // 116 tokens, so a 50/s listener admits about 5000/116 = 43 CONNECTs per second.
        if (dynamicEnabled) {
            activeCost = CostFunctions.computeCost(BURST_SIZE,
                    overloadMonitor.getLevel(),
                    tokenBucketCostExponent,
                    tokenBucket.getCapacity());
        } else {
            activeCost = BURST_SIZE;
        }
        // Because of the short-circuit, tokens are consumed only when throttling applies; an
        // unthrottled CONNECT never touches the bucket.
        if (shouldThrottle(throttleState) && !tokenBucket.tryConsume(now, activeCost)) {
            // Activate back-pressure once a message is queued
            suspendRead(ctx, clientConnection);
            // When the queue is full, the CONNECT is rejected with CONNECTION_RATE_EXCEEDED and
            // counted, with reading on its channel already suspended above.
            if (queue.size() < queueLimit) {
                queue.offer(new QueuedConnect(receivedAt, clientConnection, ctx, msg));
                // Lets only one drain task be pending per listener; the task clears the flag
                // before deciding whether to reschedule itself.
                if (throttleState.getScheduledFlag().compareAndSet(false, true)) {
                    eventLoopGroup.schedule(new QueueDrainTask(
                                    this,
                                    throttleState,
                                    responder,
                                    eventLoopGroup,
                                    rejectedCounter),
                            throttleState.getDelayNanos(),
                            TimeUnit.NANOSECONDS);
                }
            } else {
                // Queue exceeded
                responder.reject(
                        ctx.channel(),
                        null,
                        "Too many connects",
                        ConnectFailureReason.CONNECTION_RATE_EXCEEDED,
                        "The connection rate was exceeded.");
                rejectedCounter.inc();
            }
        } else {
            // A CONNECT admitted from the queue had its channel suspended, and without this resume
            // the channel would stay unread.
            if (clientConnection.isReadSuspended()) {
                resumeRead(ctx, clientConnection);
            }
            ctx.fireChannelRead(msg);
            try {
                // The handler is shared but removes itself from this channel's pipeline after the
                // first admitted CONNECT, so later messages on the channel skip throttling.
                ctx.pipeline().remove(this);
            } catch (final NoSuchElementException e) {
                // The handler is no longer part of the pipeline.
                LOG.trace("Not able to remove connect overload protection handler");
            }
        }
    }

    /**
     * Checks if throttling is needed
     */
    private boolean shouldThrottle(@NotNull final ThrottleState throttleState) {
        // A listener with its own limit is throttled at every overload level; otherwise throttling
        // needs dynamic mode and a level other than NONE.
        if (throttleState.hasListenerLimit) {
            return true;
        }
        if (!dynamicEnabled) {
            return false;
        }
        return overloadMonitor.getLevel() != OverloadLevel.NONE;
    }

    /**
     * Stops reading from the channel.
     *
     * @param ctx    The network connection from which to stop reading.
     * @param client The {@link ClientConnection} associated with the channel.
     */
    private void suspendRead(
            final @NotNull ChannelHandlerContext ctx,
            final @NotNull ClientConnection client) {
        // The flag on the connection records the suspension, so processConnect knows to resume
        // reading once the CONNECT is admitted.
        client.setReadSuspended(true);
        ctx.channel().config().setAutoRead(false);
    }

    /**
     * Resumes reading from the channel.
     *
     * @param ctx    The network connection from which to continue reading.
     * @param client The {@link ClientConnection} associated with the channel.
     */
    private void resumeRead(
            final @NotNull ChannelHandlerContext ctx,
            final @NotNull ClientConnection client) {
        client.setReadSuspended(false);
        ctx.channel().config().setAutoRead(true);
    }

    /**
     * Lets the drain task read the same clock as the handler.
     */
    @NotNull
    public NanoClock getClock() {
        return clock;
    }

    @Override
    public void channelRead0(final @NotNull ChannelHandlerContext ctx, final @NotNull Object msg) {
        // Every message reaching this handler is cast to ConnectMessage, so any other type throws
        // ClassCastException.
        handleConnect(ctx, (ConnectMessage) msg);
    }

    /**
     * Holds the individual (contextual) state associated with a throttling configuration
     */
    private static class ThrottleState {

        @NotNull
        private final TokenBucket tokenBucket;
        @NotNull
        private final Queue<QueuedConnect> queue;
        /**
         * Maximum number of queued CONNECTs before new ones are rejected.
         */
        private final long queueLimit;
        /**
         * Age, measured from first arrival, beyond which the drain task rejects a queued CONNECT.
         */
        private final long maxWaitNanos;
        @NotNull
        private final ConnectThrottlingHandler handler;
        private final boolean hasListenerLimit;
        private final long delayNanos;

        /**
         * True while a drain task is scheduled or running for this state.
         */
        @NotNull
        private final AtomicBoolean scheduledFlag = new AtomicBoolean(false);

        private ThrottleState(@NotNull final TokenBucket tokenBucket,
                              @NotNull final Queue<QueuedConnect> queue, final long queueLimit,
                              final long maxWaitNanos, @NotNull final ConnectThrottlingHandler handler,
                              final boolean hasListenerLimit, final long delayNanos) {
            this.tokenBucket = tokenBucket;
            this.queue = queue;
            this.queueLimit = queueLimit;
            this.maxWaitNanos = maxWaitNanos;
            this.handler = handler;
            this.hasListenerLimit = hasListenerLimit;
            this.delayNanos = delayNanos;
        }


        @NotNull
        public TokenBucket getTokenBucket() {
            return tokenBucket;
        }

        @NotNull
        public Queue<QueuedConnect> getQueue() {
            return queue;
        }

        public long getQueueLimit() {
            return queueLimit;
        }

        public long getMaxWaitNanos() {
            return maxWaitNanos;
        }

        @NotNull
        public ConnectThrottlingHandler getHandler() {
            return handler;
        }

        public long getDelayNanos() {
            return delayNanos;
        }

        @NotNull
        public AtomicBoolean getScheduledFlag() {
            return scheduledFlag;
        }
    }

    /**
     * One waiting CONNECT, with what is needed to resume or reject it later.
     */
    private static class QueuedConnect {

        /**
         * First arrival time in nanoseconds, kept unchanged when the CONNECT is re-queued.
         */
        private final long enqueuedAt;
        @NotNull
        private final ClientConnection connection;
        @NotNull
        private final ChannelHandlerContext context;
        @NotNull
        private final ConnectMessage message;

        private QueuedConnect(final long enqueuedAt,
                              @NotNull final ClientConnection connection,
                              @NotNull final ChannelHandlerContext context,
                              @NotNull final ConnectMessage message) {
            this.enqueuedAt = enqueuedAt;
            this.connection = connection;
            this.context = context;
            this.message = message;
        }

        public long getEnqueuedAt() {
            return enqueuedAt;
        }

        @NotNull
        public ClientConnection getConnection() {
            return connection;
        }

        @NotNull
        public ChannelHandlerContext getContext() {
            return context;
        }

        @NotNull
        public ConnectMessage getMessage() {
            return message;
        }
    }

    /**
     * Runs on the child event loop group after delayNanos. Each run hands at most one CONNECT on
     * for processing and reschedules itself while entries remain.
     */
    private static class QueueDrainTask implements Runnable {
        @NotNull
        private final ConnectThrottlingHandler handler;
        @NotNull
        private final ThrottleState state;

        @NotNull
        private final ConnectRejector responder;
        @NotNull
        private final EventLoopGroup eventLoop;

        @NotNull
        private final Counter rejectedCounter;

        QueueDrainTask(@NotNull final ConnectThrottlingHandler handler,
                       @NotNull final ThrottleState state,
                       @NotNull final ConnectRejector responder,
                       @NotNull final EventLoopGroup eventLoop,
                       @NotNull final Counter rejectedCounter) {
            this.handler = handler;
            this.state = state;
            this.responder = responder;
            this.eventLoop = eventLoop;
            this.rejectedCounter = rejectedCounter;
        }

        @Override
        public void run() {
            final Queue<QueuedConnect> queue = state.getQueue();
            if (queue.isEmpty()) {
                return;
            }
            final long now = handler.getClock().getNanoTime();
            QueuedConnect queuedConnect = queue.poll();
            // Pops and rejects entries older than maxWaitNanos as SERVER_BUSY until a fresher one
            // or an empty queue is found. With an 800 ms limit, an entry received 900 ms ago is
            // rejected, and one received 500 ms ago becomes the head.
            while (queuedConnect != null && now - queuedConnect.getEnqueuedAt() > state.getMaxWaitNanos()) {
                // Timed out, reject the connection.
                responder.reject(
                        queuedConnect.getContext().channel(),
                        null,
                        "Connection timed out",
                        ConnectFailureReason.SERVER_BUSY,
                        "Connect timed out.");
                rejectedCounter.inc();
                queuedConnect = queue.poll();
            }
            // Allow the next drain task to be scheduled.
            state.getScheduledFlag().set(false);
            if (queuedConnect != null) {
                // If there are still not enough tokens to process this message, it is queued again.
                final QueuedConnect head = queuedConnect;
                // The head is retried on its own channel's event loop. If the bucket still lacks
                // tokens, processConnect offers it again at the tail with its original arrival
                // time, and any exception goes to that channel's pipeline.
                head.getContext().channel().eventLoop().execute(() -> {
                    try {
                        handler.processConnect(head.getConnection(), head.getContext(), head.getMessage(),
                                handler.getClock().getNanoTime(), head.getEnqueuedAt(), state);
                    } catch (final Exception e) {
                        head.getContext().fireExceptionCaught(e);
                    }
                });
            }
            // Reschedules itself only when entries remain and no other task was scheduled in the
            // meantime, for example by a re-queue from the retry above.
            if (!queue.isEmpty() && state.getScheduledFlag().compareAndSet(false, true)) {
                eventLoop.schedule(this, state.getDelayNanos(), TimeUnit.NANOSECONDS);
            }
        }
    }
}
