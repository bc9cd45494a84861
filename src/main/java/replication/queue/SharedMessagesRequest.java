/*
 * Immutable keyed request that carries a shared name, a long offset and an int count.
 * getRequestName returns the shared name itself, and getRequestType returns a fixed literal. As a
 * result, two instances with the same shared name report the same request name whatever their
 * offset or count.
 */
package replication.queue;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import request.KeyedRequest;

public class SharedMessagesRequest implements KeyedRequest {

    @NotNull
    private final String sharedName;
    private final long offset;
    private final int count;

    /**
     * Stores the three values as given, with no checks, so a negative offset or count passes
     * through unchanged.
     */
    public SharedMessagesRequest(@NotNull String sharedName, long offset, int count) {
        this.sharedName = sharedName;
        this.offset = offset;
        this.count = count;
    }

    @Override
    public @NotNull String getRequestType() {
        return "SharedMessagesRequest";
    }

    @Override
    public @NotNull String getRequestName() {
        return sharedName;
    }

    public @NotNull String getSharedName() {
        return sharedName;
    }

    public long getOffset() {
        return offset;
    }

    public int getCount() {
        return count;
    }

}
