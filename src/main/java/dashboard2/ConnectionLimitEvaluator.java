/*
 * Keeps connection-limit alarms in a caller-supplied alarm list in step with node metrics and the
 * license. evaluate picks one of two paths by license type. Each path sums a client count over all
 * nodes, compares it with the license limits, and adds or removes alarm events. The three fields
 * remember the events created here so those same instances can be found and removed later; a new
 * event is created only once the previous one is no longer in the list.
 */
package dashboard2;

import app.bytes.MessageBytes;
import app.core.UiUtils;
import app.metrics.LicenseType;
import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import dashboard.metrics.DashboardEvent;
import dashboard.metrics.EventLevel;
import dashboard.metrics.EventType;
import dashboard.metrics.MetricsHistory;
import model.License;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * Evaluates alarms that appear on the Dashboard.
 */
abstract class ConnectionLimitEvaluator implements DashboardCollector {

    @Nullable
    private DashboardEvent limitReachedAlarm;

    @Nullable
    private DashboardEvent limitWarnAlarm;

    @Nullable
    private DashboardEvent limitErrorAlarm;


    /**
     * CPU_LIMITED licenses read their limit from the enterprise view and all others from the
     * server view. DashboardLoader calls this while holding the alarm list's lock.
     */
    @VisibleForTesting
    void evaluate(final @NotNull Map<String, MetricsHistory> nodeInfos,
                     final @NotNull List<DashboardEvent> alarms,
                     final @NotNull License config) {

        if (config.getType().equals(LicenseType.CPU_LIMITED)) {
            //CPU Limited
            evaluateCpuLimited(nodeInfos, alarms, config);

        } else {
            //Client count
            evaluateClientCount(nodeInfos, alarms, config);
        }

    }

    private void evaluateCpuLimited(final @NotNull Map<String, MetricsHistory> nodeInfos,
                                    final @NotNull List<DashboardEvent> alarms,
                                    final @NotNull License config) {

        // A limit of 0 or more is checked, while -1 or below turns the check off. The alarm fires
        // only when the summed snapshot client count is strictly above the limit: with a limit of
        // 4, a count of 4 clears it and 5 raises it.
        final long clientLimit = config.asEnterpriseLicense().getCpus();

        if(clientLimit > -1) {
            long clientCount = 0;
            for (final MetricsHistory nodeInfo : nodeInfos.values()) {
                clientCount += nodeInfo.getSnapshot().getClientCount();
            }

            long now = UiUtils.toEpochMillis(LocalDateTime.now());

            if (clientCount > clientLimit) {
                addReachedAlarm(now, alarms);
            } else {
                alarms.remove(limitErrorAlarm);
            }
        } else {
            alarms.remove(limitErrorAlarm);
        }
    }

    private void evaluateClientCount(final @NotNull Map<String, MetricsHistory> nodeInfos,
                                 final @NotNull List<DashboardEvent> alarms,
                                 final @NotNull License config) {


        //a limit that is not positive is disabled
        final long errorLimit = config.asServerLicense().getTotalConnections();

        if(errorLimit > 0) {

             final long warnlimit = config.asServerLicense().getWarnThreshold();

            long clientCount = 0;

            // Each node adds the value of its latest connections entry, or 0 if it has none.
            // Example with limit 100 and warn threshold 80: counts of 50 and 40 give 90 and a
            // warning, 60 and 40 give 100 and the error alarm, and a threshold of 0 skips the
            // warning.
            for (final MetricsHistory node : nodeInfos.values()) {
                Map.Entry<Long, Long> last = node.getConnections().lastEntry();
                clientCount += last == null ? 0 : last.getValue();
            }

            long now = UiUtils.toEpochMillis(LocalDateTime.now());

            if (clientCount >= errorLimit) {
                setErrorAlarm(now, alarms);
            } else if (warnlimit > 0 && clientCount >= warnlimit) {
                setWarnAlarm(now, alarms);
            } else {
                clearAlarms(alarms);
            }
        } else {
            clearAlarms(alarms);
        }
    }


    private void addReachedAlarm(long now, List<DashboardEvent> alarms){
        if (!alarms.contains(limitErrorAlarm)) {
            limitErrorAlarm = new DashboardEvent(now, MessageBytes.bytesToString(MessageBytes.LIMIT_ERROR_TEXT), EventLevel.ERROR, EventType.CONNECTION_LIMIT);
            alarms.add(limitErrorAlarm);
        }
    }


    private void setErrorAlarm(long now, List<DashboardEvent> alarms){
        // Error and warning exclude each other, so the warning is removed before the error goes
        // in; setWarnAlarm does the reverse.
        alarms.remove(limitWarnAlarm);

        if (!alarms.contains(limitReachedAlarm)) {
            limitReachedAlarm = new DashboardEvent(now, MessageBytes.bytesToString(MessageBytes.LIMIT_REACHED_TEXT), EventLevel.ERROR, EventType.CONNECTION_LIMIT);
            alarms.add(limitReachedAlarm);
        }
    }


    private void setWarnAlarm(long now, List<DashboardEvent> alarms){
        alarms.remove(limitReachedAlarm);

        if (!alarms.contains(limitWarnAlarm)) {
            limitWarnAlarm = new DashboardEvent(now, MessageBytes.bytesToString(MessageBytes.LIMIT_WARN_TEXT), EventLevel.WARN, EventType.CONNECTION_LIMIT);
            alarms.add(limitWarnAlarm);
        }
    }


    private void clearAlarms(List<DashboardEvent> alarms){
        alarms.remove(limitWarnAlarm);
        alarms.remove(limitReachedAlarm);
    }

}
