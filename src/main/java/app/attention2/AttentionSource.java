/*
 * Supplies the attention events asynchronously, as a future of the completed list.
 */
package app.attention2;

import com.google.common.util.concurrent.ListenableFuture;

import dashboard.metrics.DashboardEvent;

import java.util.List;

public interface AttentionSource {
    ListenableFuture<List<DashboardEvent>> collect();
}
