package paging;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A validated request for one page: the cursor where it starts (empty for the first page) and its
 * size.
 */
public class PageRequest {

    private final @NotNull String cursor;
    private final @NotNull Params params;

    PageRequest(final @NotNull String cursor, final int limit) {
        this.cursor = cursor;
        this.params = new Params(limit);
    }

    public @NotNull String getCursor() {
        return cursor;
    }

    public @NotNull Params getParams() {
        return params;
    }

    public static class Params {

        private final int limit;

        Params(final int limit) {
            this.limit = limit;
        }

        public int getLimit() {
            return limit;
        }
    }
}
