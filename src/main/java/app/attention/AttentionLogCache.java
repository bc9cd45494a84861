/*
 * Keeps a snapshot of dashboard events that a background task refreshes at a fixed delay. After
 * construction, start() creates an empty list and schedules writeLog on the scheduler. Each
 * writeLog asks the source for events and, when the future succeeds with a non-null list, swaps in
 * a fresh copy on the executor. Readers of getEntries get whichever list was last assigned,
 * because the field is volatile and is replaced rather than changed in place. Failures are logged
 * at debug level, and the previous entries stay as they were.
 */
package app.attention;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import app.attention2.AttentionSource;
import app.runtime.ThrowableHelper;
import config2.ConfigReader;
import controlcenter.ControlCenterExecutor;
import dashboard.metrics.DashboardEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
@ThreadSafe
public class AttentionLogCache implements AttentionLog {

    private static final Logger LOG = LoggerFactory.getLogger(AttentionLogCache.class);

    /**
     * This class only ever assigns a whole new list here, so volatile is enough for readers on
     * other threads to see each new snapshot. It stays null until start() runs.
     */
    private volatile CopyOnWriteArrayList<DashboardEvent> entries;

    private final ListeningScheduledExecutorService scheduler;

    private final ListeningExecutorService executor;

    private final ConfigReader config;

    private final AttentionSource source;

    @Inject
    public AttentionLogCache(@ControlCenterExecutor final ListeningScheduledExecutorService scheduler,
                             @ControlCenterExecutor final ListeningExecutorService executor,
                             final ConfigReader config,
                             final AttentionSource source) {

        this.scheduler = scheduler;
        this.executor = executor;
        this.config = config;
        this.source = source;
    }

    @PostConstruct
    public void start() {

        // Set here rather than in the constructor, so getEntries returns null if it is called
        // before start() runs.
        entries = new CopyOnWriteArrayList<>();

        // Used both as the initial delay and as the gap between the end of one run and the start
        // of the next.
        final int delay = config.getInt("control-center.dashboard.attention_log.write.delay");

        // Refreshes the cached entries periodically; the delay is configured in milliseconds
        scheduler.scheduleWithFixedDelay(() -> {
            // The catch keeps the schedule alive, because an exception escaping a task given to
            // scheduleWithFixedDelay cancels all later runs.
            try {

                writeLog();

            } catch (final Exception e) {

                LOG.debug("Exception thrown while writing attention log: ", e);
            }
        }, delay, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public List<DashboardEvent> getEntries() {

        return entries;
    }

    @Override
    public void writeLog() {

        // writeLog returns at once, and the list is swapped later on the executor once the future
        // completes.
        final ListenableFuture<List<DashboardEvent>> future = source.collect();

        Futures.addCallback(future, new FutureCallback<List<DashboardEvent>>() {

            // A null result leaves the current entries untouched instead of clearing them.
            public void onEntries(@Nullable final List<DashboardEvent> result) {

                if (result == null) {
                    return;
                }

                // Copying into a new list keeps the cache apart from whatever list the source
                // handed back.
                entries = new CopyOnWriteArrayList<>(result);
            }

            @Override
            public void onSuccess(@Nullable final List<DashboardEvent> result) {

                onEntries(result);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {

                ThrowableHelper.rethrowIfError(throwable);

                // Any failure that reaches this line leaves the cached entries unchanged until a
                // later run succeeds.
                LOG.debug("Writing attention log failed: ", throwable);
            }

        }, executor);
    }
}
