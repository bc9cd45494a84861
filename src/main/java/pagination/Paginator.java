package pagination;

import chunk.RequestContext;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import config2.ConfigReader;
import scan.ScanResult;

import javax.inject.Inject;
import javax.inject.Singleton;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads all entries of a bucketed store, bucket after bucket, in chunks: each chunk holds at most
 * the chunk size entries after the last key of the chunk before; a bucket is done with the first
 * chunk that comes back smaller.
 */
@Singleton
public class Paginator {

    /** Reads one chunk of a bucket: at most limit entries after the cursor key (all from the start for null). */
    public interface PageFetcher<V> {
        @NotNull ListenableFuture<Map<String, V>> fetch(int bucket, @Nullable String cursor, int limit);
    }

    private final int bucketCount;

    @Inject
    public Paginator(final @NotNull ConfigReader configReader) {
        this(configReader.getInt("persistence.bucket.count"));
    }

    public Paginator(final int bucketCount) {
        this.bucketCount = bucketCount;
    }

    public <V> @NotNull ListenableFuture<ScanResult<Map<String, V>>> paginate(final @NotNull RequestContext context,
                                                                              final int chunkSize,
                                                                              final @NotNull PageFetcher<V> fetcher) {
        final Map<String, V> all = new LinkedHashMap<>();
        return Futures.transform(next(fetcher, Math.max(1, chunkSize), 0, null, all),
                ignored -> new ScanResult<>(all), MoreExecutors.directExecutor());
    }

    private <V> @NotNull ListenableFuture<Void> next(final @NotNull PageFetcher<V> fetcher, final int chunkSize,
                                                     final int bucket, final @Nullable String cursor,
                                                     final @NotNull Map<String, V> all) {
        if (bucket >= bucketCount) {
            return Futures.immediateVoidFuture();
        }
        return Futures.transformAsync(fetcher.fetch(bucket, cursor, chunkSize), chunk -> {
            String last = null;
            if (chunk != null) {
                for (final Map.Entry<String, V> entry : chunk.entrySet()) {
                    all.put(entry.getKey(), entry.getValue());
                    last = entry.getKey();
                }
            }
            if (chunk == null || chunk.size() < chunkSize || last == null) {
                return next(fetcher, chunkSize, bucket + 1, null, all);
            }
            return next(fetcher, chunkSize, bucket, last, all);
        }, MoreExecutors.directExecutor());
    }
}
