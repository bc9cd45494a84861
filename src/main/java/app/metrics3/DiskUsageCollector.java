/*
 * Measures used space on the volume that holds the data directory, as total bytes minus free
 * bytes. It keeps the last total so that getTotalSpace can report it later, and until collect has
 * run, getTotalSpace returns 0.
 */
package app.metrics3;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import storage.DataDirectory;

import java.io.File;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class DiskUsageCollector implements MetricCollector<Long> {

    private static final Logger LOG = LoggerFactory.getLogger(DiskUsageCollector.class);

    private final DataDirectory dataDirectory;

    /**
     * Holds 0 until the first collect call, then the last total the file system reported.
     */
    private long totalSpace;

    @Inject
    public DiskUsageCollector(final DataDirectory dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    @Override
    @NotNull
    public ListenableFuture<Long> collect() {

        long diskUsage;

        try {
            final File dataFolder = dataDirectory.getDirectory();

            totalSpace = dataFolder.getTotalSpace();

            // Example: a total of 500 GB with 120 GB free gives 380 GB used.
            diskUsage = totalSpace - dataFolder.getFreeSpace();

        } catch (final Exception e) {
            LOG.debug("Exception thrown at collecting disk space: ", e);

            // On failure both values are set to 1, which keeps a ratio of used to total defined
            // (1/1) instead of dividing by zero.
            totalSpace = 1;
            diskUsage = 1;
        }

        return Futures.immediateFuture(diskUsage);
    }

    public long getTotalSpace() {

        return totalSpace;
    }
}
