/*
 * Adapts an InflightMessagesRequest to the shared-messages accessor names. The delegate's clientId
 * is exposed as the shared name, fromTimestamp as the offset and limit as the count. Request type
 * and name are the delegate's own.
 */
package replication.wrapper;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.InflightMessagesRequest;
import request.KeyedRequest;

public class SharedMessagesRequestV2Wrapper implements KeyedRequest {

    @NotNull
    private final InflightMessagesRequest delegate;

    public SharedMessagesRequestV2Wrapper(@NotNull InflightMessagesRequest delegate) {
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
        return delegate.getClientId();
    }

    public long getOffset() {
        return delegate.getFromTimestamp();
    }

    /**
     * The count is the delegate's limit, passed through untouched, so zero or negative limits
     * reach callers as is.
     */
    public int getCount() {
        return delegate.getLimit();
    }

    public @NotNull InflightMessagesRequest getDelegate() {
        return delegate;
    }
}
