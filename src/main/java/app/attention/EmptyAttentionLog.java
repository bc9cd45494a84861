/*
 * A no-op AttentionLog: getEntries returns null rather than an empty list, and writeLog does
 * nothing.
 */
package app.attention;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import dashboard.metrics.DashboardEvent;

import java.util.List;

@LazySingleton
@ThreadSafe
public class EmptyAttentionLog implements AttentionLog {

    @Override
    public List<DashboardEvent> getEntries() {
        return null;
    }

    @Override
    public void writeLog() {}
}
