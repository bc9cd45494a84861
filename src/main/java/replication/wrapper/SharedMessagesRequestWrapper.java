/*
 * Thin wrapper over SharedMessagesRequest whose getters forward one-to-one under the same names.
 * Because the delegate's type is the literal "SharedMessagesRequest" and its name is the shared
 * name, this wrapper reports those exact values.
 */
package replication.wrapper;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.SharedMessagesRequest;
import request.KeyedRequest;

public class SharedMessagesRequestWrapper implements KeyedRequest {

    @NotNull
    private final SharedMessagesRequest delegate;

    public SharedMessagesRequestWrapper(@NotNull SharedMessagesRequest delegate) {
        this.delegate = delegate;
    }

    @Override
    public @NotNull String getRequestType() {
        return delegate.getRequestType();
    }

    @Override
    public @NotNull String getRequestName() {
        return delegate.getRequestName();
    }

    public @NotNull String getSharedName() {
        return delegate.getSharedName();
    }

    public long getOffset() {
        return delegate.getOffset();
    }

    public int getCount() {
        return delegate.getCount();
    }

    /**
     * Returns the wrapped instance itself rather than a copy, so identity checks against the
     * original hold.
     */
    public @NotNull SharedMessagesRequest getDelegate() {
        return delegate;
    }
}
