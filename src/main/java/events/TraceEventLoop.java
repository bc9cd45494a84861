/*
 * Single-threaded consumer that drains a bounded queue of trace events and applies them to the
 * recordings held by SeltaZaManager. Packet events go to each active recording, stop events stop
 * matching recordings, and a shutdown event ends the loop. When the queue stays empty for a
 * second, the loop still checks running recordings, so expired ones get a stop event queued. The
 * done future is completed after the loop exits by any path, and shutdown enqueues the event that
 * leads there.
 */
package events;

import app.futures.FutureUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.replication.sync.ReplicationService;
import app.tracing.SeltaZaManager;
import queue.BoundedQueue;
import responses.AppTimeZone;
import tracing.SeltaZa;

import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceEventLoop implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(TraceEventLoop.class);
    private final BoundedQueue<TraceEvent> queue;
    private final SeltaZaManager manager;
    /**
     * Completed with null when run exits, whether by shutdown, by interrupt or by an unexpected
     * exception.
     */
    private final SettableFuture<Void> done = SettableFuture.create();
    private final ReplicationService metrics;

    public TraceEventLoop(@NotNull final BoundedQueue<TraceEvent> queue,
                          @NotNull final SeltaZaManager manager,
                          @NotNull final ReplicationService metrics) {
        Preconditions.checkNotNull(queue);
        Preconditions.checkNotNull(manager);
        Preconditions.checkNotNull(metrics);
        this.queue = queue;
        this.manager = manager;
        this.metrics = metrics;
    }

    @Override
    public void run() {
        try {
            while (true) {
                // The one-second timeout keeps expiry checks running even when no packets arrive.
                final TraceEvent event = queue.poll(1, TimeUnit.SECONDS);
                if (event == null) {
                    // no event within the poll interval: check running recordings for expiry
                    for (final SeltaZa recording : manager.getActiveRecordings()) {
                        isActive(recording);
                    }
                } else if (event instanceof ShutdownEvent) {
                    logger.debug("Stopped Trace Recording Event Loop gracefully");
                    break;
                } else if (event instanceof StopRecordingsEvent) {
                    for (final SeltaZa recording : ((StopRecordingsEvent) event).getTraces()) {
                        for (final SeltaZa activeRecording : manager.getActiveRecordings()) {
                            // Recordings are matched by configuration id, but the instance from
                            // the event is the one stopped; the inner break ends the search at the
                            // first active match.
                            if (recording.getConfig().getId().equals(activeRecording.getConfig().getId())) {
                                manager.stop(recording);
                                break;
                            }
                        }
                    }
                } else {
                    // isActive runs for every active recording on each non-control event, so
                    // expiry is also checked while packets flow.
                    for (final SeltaZa recording : manager.getActiveRecordings()) {
                        if (isActive(recording)) {
                            if (event instanceof PacketTraceEvent) {
                                final PacketTraceEvent packetTraceEvent = (PacketTraceEvent) event;
                                recording.record(packetTraceEvent.getClient(), packetTraceEvent.getPacket(), packetTraceEvent.getConfig());
                            }
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            logger.debug("Interrupted Trace Recording Event Loop");
            logger.trace("Reason:", e);
        } catch (Exception e) {
            logger.error("An error occurred in the Trace Recording Event Loop.");
            logger.error("Reason", e);
        }
        done.set(null);
        logger.debug("The Event Loop for Trace Recordings is shutting down and is not available anymore");
    }

    public ListenableFuture<Void> shutdown() {
        queue.add(new ShutdownEvent(done));
        return done;
    }

    @VisibleForTesting
    boolean isActive(final SeltaZa recording) {
        // Example: start 10:00 and expiry 11:00. At 09:59 this returns false here, at 10:30 it
        // returns true, and at 11:05 it reaches the expiry branch.
        if (recording.getConfig().getStartTime().isAfter(LocalDateTime.now(AppTimeZone.ZONE))) {
            return false;
        }

        if (recording.getConfig().getExpiryTime().isBefore(LocalDateTime.now(AppTimeZone.ZONE))) {
            if (!recording.isStopped()) {
                try {
                    // Stopping is not done here but queued, so it happens when run later takes the
                    // event off the queue.
                    queue.offer(new StopRecordingsEvent(recording));
                } catch (BoundedQueue.QueueFullException e) {
                    // If the stop cannot be queued, all pending events are dropped, every
                    // recording is aborted and replication is synced, so the expired recording
                    // does not keep running.
                    logger.warn("Can't stop Trace Recording {} because of a full Trace Recording Event Loop Queue. Aborting all recordings", recording.getConfig().getId());
                    queue.clear();
                    manager.abortAll();
                    FutureUtils.observe(metrics.sync());
                }
            }
            return false;
        }

        return true;
    }
}
