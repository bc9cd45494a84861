package matcher;

import bucket.BucketRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Matches the keys that the given node is responsible for in the bucket registry.
 */
public class BucketNodeFilter implements StringMatcher {

    private final @NotNull BucketRegistry bucketRegistry;
    private final @NotNull String node;

    public BucketNodeFilter(final @NotNull BucketRegistry bucketRegistry, final @NotNull String node) {
        this.bucketRegistry = bucketRegistry;
        this.node = node;
    }

    public @NotNull String getNode() {
        return node;
    }

    @Override
    public boolean match(final @NotNull String key) {
        return node.equals(bucketRegistry.getResponsibleNode(key));
    }
}
