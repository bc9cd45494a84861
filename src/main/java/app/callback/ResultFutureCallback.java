/*
 * Relays the outcome of an asynchronous Boolean task to a SettableFuture. On a positive or null
 * outcome, it first copies the filters of one Pagination to another.
 */
package app.callback;

import app.ui.pagination.Pagination;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class ResultFutureCallback implements FutureCallback<Boolean> {

    private final Pagination updater;
    private final Pagination provider;
    private final SettableFuture<Boolean> future;

    public ResultFutureCallback(final Pagination updater, final Pagination provider, final SettableFuture<Boolean> future) {
        this.updater = updater;
        this.provider = provider;
        this.future = future;
    }

    public void onResult(final @Nullable Boolean result) {
        // Null counts as success, so null or true copies the filters, while false leaves the
        // updater as it was. In every case the future then completes with the same value.
        if (result == null || result) {
            updater.setFilters(provider.getFilters());
        }
        future.set(result);
    }

    @Override
    public void onFailure(final Throwable t) {
        future.setException(t);
    }

    @Override
    public void onSuccess(final @Nullable Boolean result) {
        onResult(result);
    }
}
