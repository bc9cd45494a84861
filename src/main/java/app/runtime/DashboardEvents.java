package app.runtime;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import controlcenter.model.CountingEventBus;
import values.NullValue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Events that change what the control center's dashboard shows. Raising one records it in the
 * log at trace level; post, fire, publish, record, track and trigger all raise the given event.
 * BACKUPS_CHANGED is handed on to the control center event buses that the backup view listens
 * on, as the end of a backup change (NullValue).
 */
public enum DashboardEvents {

    BACKUPS_CHANGED,
    DASHBOARD_REFRESH,
    DASHBOARD_UPDATED,
    DROPPED_MESSAGES,
    LICENSE_UPDATED,
    METRICS_WRITTEN,
    NODE_LEFT,
    QUEUE_UPDATE,
    SESSION_SYNC_DONE;

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(DashboardEvents.class);

    /**
     * Held weakly: a stopped program's bus goes with it.
     */
    private static final @NotNull Map<CountingEventBus, Boolean> BACKUP_BUSES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Hands BACKUPS_CHANGED on to the bus from now on.
     */
    public static void handOnTo(final @NotNull CountingEventBus bus) {
        BACKUP_BUSES.put(bus, Boolean.TRUE);
    }

    public static void post(final @NotNull DashboardEvents event) {
        LOG.trace("Dashboard event {}", event);
        if (event == BACKUPS_CHANGED) {
            final List<CountingEventBus> buses;
            // copied first, so that no lock is held while the subscribers take their session's lock
            synchronized (BACKUP_BUSES) {
                buses = List.copyOf(BACKUP_BUSES.keySet());
            }
            buses.forEach(bus -> bus.postEvent(NullValue.getInstance()));
        }
    }

    public static void fire(final @NotNull DashboardEvents event) {
        post(event);
    }

    public static void publish(final @NotNull DashboardEvents event) {
        post(event);
    }

    public static void record(final @NotNull DashboardEvents event) {
        post(event);
    }

    public static void track(final @NotNull DashboardEvents event) {
        post(event);
    }

    public static void trigger(final @NotNull DashboardEvents event) {
        post(event);
    }
}
