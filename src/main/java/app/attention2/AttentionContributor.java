/*
 * Contract for appending dashboard events to a caller's list and returning an
 * implementation-specific, possibly null, result.
 */
package app.attention2;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import dashboard.metrics.DashboardEvent;

import java.util.List;

public interface AttentionContributor<T> {
    @Nullable T contribute(@NotNull final List<DashboardEvent> attentionMessages);
}
