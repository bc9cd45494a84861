/*
 * Contract for a log of dashboard events that callers can read and refresh.
 */
package app.attention;

import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import java.util.List;

import dashboard.metrics.DashboardEvent;

@ThreadSafe
public interface AttentionLog {

    List<DashboardEvent> getEntries();

    void writeLog();
}
