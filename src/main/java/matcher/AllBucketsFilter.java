package matcher;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Matches every key, so a bucket walk with it visits all entries of each bucket.
 */
public final class AllBucketsFilter implements StringMatcher {

    public static final @NotNull AllBucketsFilter INSTANCE = new AllBucketsFilter();

    private AllBucketsFilter() {
    }

    @Override
    public boolean match(final @NotNull String value) {
        return true;
    }
}
