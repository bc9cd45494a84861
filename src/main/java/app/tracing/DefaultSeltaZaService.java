package app.tracing;

import com.codahale.metrics.InstrumentedExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import app.runtime.ThreadFactories;

import app.replication.sync.ReplicationService;

import app.futures.FutureUtils;

import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import config2.ConfigReader;

import events.PacketTraceEvent;
import events.TraceEvent;
import events.TraceEventLoop;

import app.mqtt.MqttPacket;

import client.ClientConnection2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Singleton;

import queue.BoundedArrayQueue;
import queue.BoundedQueue;

/**
 * A thread-safe, asynchronous implementation of {@link SeltaZaService}
 * backed by a single {@link SeltaZaManager}.
 * <p>
 * All recorded packets are enqueued for processing by an event loop.
 *
 */
@Singleton
@ThreadSafe
public class DefaultSeltaZaService implements SeltaZaService {

    // metrics
    private final @NotNull MetricRegistry metrics;

    // processing vars
    private final @NotNull SeltaZaManager recordings;
    private final @NotNull ConfigReader config;
    private final @NotNull ReplicationService errorContext;

    /**
     * All three stay null until start() runs. record and createEventLoopTask depend on start
     * having set the queue. shutdown tolerates null.
     */
    private @Nullable BoundedQueue<TraceEvent> eventQueue;
    private @Nullable ExecutorService eventLoopExecutor;
    private @Nullable TraceEventLoop eventLoopTask;

    /**
     * Constructs a new {@link DefaultSeltaZaService} backed by the
     * given {@link SeltaZaManager}.
     *
     * @param metrics              the {@link MetricRegistry}
     * @param recordings           the {@link SeltaZaManager}
     * @param config               the {@link ConfigReader}
     * @param errorContext         the {@link ReplicationService}
     * @param shutdownHookRegistry the {@link ShutdownHookRegistry}
     */
    @Inject
    DefaultSeltaZaService(
            final @NotNull MetricRegistry metrics,
            final @NotNull SeltaZaManager recordings,
            final @NotNull ConfigReader config,
            final @NotNull ReplicationService errorContext,
            final @NotNull ShutdownHookRegistry shutdownHookRegistry) {

        this.metrics = metrics;
        this.recordings = recordings;
        this.config = config;
        this.errorContext = errorContext;

        // The hook is registered in the constructor, so it can fire even if start() never ran.
        // That is why shutdown checks for null.
        shutdownHookRegistry.register(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "Tracer Executor shutdown";
            }

            @Override
            public void run() {
                DefaultSeltaZaService.this.shutdown();
            }
        });
    }

    /**
     * Starts this service.
     */
    @PostConstruct
    public void start() {
        eventQueue = createEventQueue();
        eventLoopExecutor = createEventLoopExecutor();
        // Must come after createEventQueue, because the loop task is built with eventQueue.
        eventLoopTask = createEventLoopTask();

        // The loop is the only task on this single-threaded executor.
        eventLoopExecutor.execute(eventLoopTask);
    }

    /**
     * Overridable for testing.
     *
     * @return a new queue for {@link TraceEvent}s.
     */
    @VisibleForTesting
    protected BoundedQueue<TraceEvent> createEventQueue() {
        // Fixed capacity from config. When the queue is full, record clears it and aborts every
        // recording instead of waiting.
        final int size = config.getInt("trace-recording.eventloop.queue.size");
        return new BoundedArrayQueue<>(size);
    }

    /**
     * Overridable for testing.
     *
     * @return a new executor for {@link TraceEvent}s.
     */
    @VisibleForTesting
    protected ExecutorService createEventLoopExecutor() {
        final ExecutorService executor = Executors.newSingleThreadExecutor(ThreadFactories.newThreadFactory("tracer-eventloop-%d"));
        return new InstrumentedExecutorService(executor, metrics);
    }

    /**
     * Overridable for testing.
     *
     * @return a new asynchronous task for handling {@link TraceEvent}s
     */
    @VisibleForTesting
    protected TraceEventLoop createEventLoopTask() {
        return new TraceEventLoop(eventQueue, recordings, errorContext);
    }

    @Override
    public boolean isEnabled() {
        // Tracing is on exactly when at least one recording is active. This reads the live view
        // without locking.
        return recordings.getActiveRecordings().size() > 0;
    }

    @Override
    public void record(final ClientConnection2 connection, final MqttPacket packet, final TraceRecorder.Direction direction) {
        try {
            eventQueue.offer(new PacketTraceEvent(connection, packet, direction));
        } catch (final BoundedQueue.QueueFullException e) {
            // the queue is full: drop all queued events and abort all recordings
            // so that the queue cannot grow unboundedly
            eventQueue.clear();
            // Aborting empties the active map, so isEnabled turns false and the handlers stop
            // offering packets.
            recordings.abortAll();

            // The sync future is not awaited here, so record returns at once.
            FutureUtils.logOnFailure(errorContext.sync());
        }
    }

    @Override
    public void shutdown() {
        // The null checks allow shutdown before start, and allow it to run twice.
        if (null != eventLoopTask) {
            // The loop task is told to stop before the executor shuts down, because executor
            // shutdown does not interrupt a task that is already running.
            eventLoopTask.shutdown();
        }

        if (null != eventLoopExecutor) {
            eventLoopExecutor.shutdown();
        }
    }
}
