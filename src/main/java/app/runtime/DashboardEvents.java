package app.runtime;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Events that change what the control center's dashboard shows. Raising one records it in the
 * log at trace level; post, fire, publish, record, track and trigger all raise the given event.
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

    public static void post(final @NotNull DashboardEvents event) {
        LOG.trace("Dashboard event {}", event);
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
