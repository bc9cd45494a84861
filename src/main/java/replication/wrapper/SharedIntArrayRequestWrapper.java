/*
 * Adapts a NewMessagesRequest to shared-queue accessor names. The delegate's clientId becomes the
 * shared name, fromTimestamp becomes the offset, and packetIds becomes the int array. Type and
 * name are forwarded unchanged from the delegate.
 */
package replication.wrapper;

import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.NewMessagesRequest;
import request.KeyedRequest;

public class SharedIntArrayRequestWrapper implements KeyedRequest {

    @NotNull
    private final NewMessagesRequest delegate;

    public SharedIntArrayRequestWrapper(@NotNull NewMessagesRequest delegate) {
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
        // The value is the delegate's from-timestamp, returned under the offset name without any
        // conversion.
        return delegate.getFromTimestamp();
    }

    /**
     * ImmutableIntArray cannot be modified, so callers cannot change the delegate's ids through
     * this getter.
     */
    public @NotNull ImmutableIntArray getIntArray() {
        return delegate.getPacketIds();
    }

    public @NotNull NewMessagesRequest getDelegate() {
        return delegate;
    }
}
