package filestore;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * The position of a paged read through a store: where the last page stopped (the last key
 * returned), whether more is to come, and how much one page may hold.
 */
public class ChangeQueue {

    public enum CursorState {
        NEW,
        INPROGRESS,
        END
    }

    private final long maxBytes;
    private volatile @NotNull CursorState state = CursorState.NEW;
    private volatile @Nullable String lastKey;

    public ChangeQueue(final long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /** The size limit of one page (the maximum the holder of this cursor was built with). */
    public int getBatchSize() {
        return (int) Math.min(Integer.MAX_VALUE, maxBytes);
    }

    public long getMaxBytes() {
        return maxBytes;
    }

    public @NotNull CursorState getState() {
        return state;
    }

    public @NotNull CursorState getCursorState() {
        return state;
    }

    public void setState(final @NotNull CursorState state) {
        this.state = state;
    }

    public @Nullable String getLastKey() {
        return lastKey;
    }

    public void setLastKey(final @Nullable String lastKey) {
        this.lastKey = lastKey;
    }
}
