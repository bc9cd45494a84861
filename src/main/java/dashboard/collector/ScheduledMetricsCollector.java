/*
 * Periodically samples connection, message and host metrics into a shared MetricsHistory. After
 * injection, initialize() reads the plot settings, creates the history, fills in static node
 * details and schedules collect() with a fixed delay. Each collect() rounds the current time down
 * to the plot interval and asks every collector for a future. Callbacks on the direct executor
 * then either add points keyed by that rounded timestamp or overwrite fields of the current
 * snapshot. A failing or null sample never stops the round: failures are logged at debug level and
 * nulls are replaced by defaults.
 */
package dashboard.collector;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.metrics3.CounterSampleCollector;
import app.metrics3.CpuLoadCollector;
import app.metrics3.DiskUsageCollector;
import app.metrics3.GaugeStatsCollector;
import app.metrics3.IntGaugeCollector;
import app.metrics3.LongCounterCollector;
import app.metrics3.LongGaugeCollector;
import app.metrics3.MemoryUsageCollector;
import app.metrics3.SecondCounterSampleCollector;
import app.metrics3.SecondIntGaugeCollector;
import app.metrics3.SecondLongGaugeCollector;
import app.cluster4.ClusterIdGenerator;
import app.runtime.DashboardEvents;
import config2.ConfigReader;
import controlcenter.ControlCenterExecutor;
import dashboard.metrics.CounterSample;
import dashboard.metrics.GaugeStats;
import dashboard.metrics.MetricsHistory;
import storage.DataDirectory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ScheduledMetricsCollector implements MetricsCollector {
   private static final Logger LOG = LoggerFactory.getLogger(ScheduledMetricsCollector.class);
   private static final int WINDOW_FACTOR = 2;
   /**
    * Runs the periodic collect() task. Because the callbacks use the direct executor, they run on
    * whichever thread completes each future, not necessarily this one.
    */
   private final ListeningScheduledExecutorService scheduler;
   /**
    * Each collector's collect() returns a future; the first seven declared feed timestamped series
    * in the history, and the last four feed snapshot fields.
    */
   private final IntGaugeCollector connectionCountProvider;
   private final CounterSampleCollector incomingMessagesProvider;
   private final SecondCounterSampleCollector outgoingMessagesProvider;
   private final LongCounterCollector subscriptionsProvider;
   private final SecondLongGaugeCollector retainedMessagesProvider;
   private final LongGaugeCollector queuedMessagesProvider;
   private final SecondIntGaugeCollector nodeCountProvider;
   private final GaugeStatsCollector mqttStatsProvider;
   private final CpuLoadCollector cpuUsageProvider;
   private final MemoryUsageCollector memoryUsageProvider;
   private final DiskUsageCollector diskSpaceProvider;
   private final ConfigReader configReader;
   /**
    * Supplies the node id that populateStaticInfo() stores in the history.
    */
   private final ClusterIdGenerator nodeIdProvider;
   /**
    * Read at startup for the connection limit, maximum memory and version shown in the snapshot.
    */
   private final DataDirectory clusterInfoProvider;
   /**
    * Null until initialize() runs, so getHistory() returns null before then.
    */
   private MetricsHistory history;
   /**
    * Width of a time bucket in milliseconds; used to round collect() timestamps and passed to the
    * history for its eviction window.
    */
   private int interval;

   /**
    * Only stores the dependencies; nothing is read from config or scheduled until initialize().
    */
   @Inject
	public ScheduledMetricsCollector(
			@ControlCenterExecutor ListeningScheduledExecutorService scheduler,
			IntGaugeCollector connectionCountProvider, CounterSampleCollector incomingMessagesProvider,
			SecondCounterSampleCollector outgoingMessagesProvider, LongCounterCollector subscriptionsProvider,
			SecondLongGaugeCollector retainedMessagesProvider, LongGaugeCollector queuedMessagesProvider,
			SecondIntGaugeCollector nodeCountProvider, GaugeStatsCollector mqttStatsProvider,
			CpuLoadCollector cpuUsageProvider, MemoryUsageCollector memoryUsageProvider,
			DiskUsageCollector diskSpaceProvider, ConfigReader configReader, ClusterIdGenerator nodeIdProvider,
			DataDirectory clusterInfoProvider) {

		this.scheduler = scheduler;
		this.connectionCountProvider = connectionCountProvider;
		this.incomingMessagesProvider = incomingMessagesProvider;
		this.outgoingMessagesProvider = outgoingMessagesProvider;
		this.subscriptionsProvider = subscriptionsProvider;
		this.retainedMessagesProvider = retainedMessagesProvider;
		this.queuedMessagesProvider = queuedMessagesProvider;
		this.nodeCountProvider = nodeCountProvider;
		this.mqttStatsProvider = mqttStatsProvider;
		this.cpuUsageProvider = cpuUsageProvider;
		this.memoryUsageProvider = memoryUsageProvider;
		this.diskSpaceProvider = diskSpaceProvider;
		this.configReader = configReader;
		this.nodeIdProvider = nodeIdProvider;
		this.clusterInfoProvider = clusterInfoProvider;
	}

   @PostConstruct
   public void initialize() {
      // maxPoints bounds each series in the history; interval is also kept in this class because
      // collect() needs it to round timestamps.
      int maxPoints = this.configReader.getInt("control-center.dashboard.full_graph.plot_count_max");
      this.interval = this.configReader.getInt("control-center.dashboard.full_graph.plot_interval");
      this.history = new MetricsHistory(maxPoints, this.interval, 2);
      this.populateStaticInfo();
      // The same delay in milliseconds applies before the first run and between the end of one run
      // and the start of the next.
      long writeDelay = this.configReader.getLong("control-center.dashboard.metrics.write.delay");
      this.scheduler.scheduleWithFixedDelay(() -> {
         // The catch keeps the schedule alive: if a task given to scheduleWithFixedDelay throws,
         // all later runs are cancelled, so one bad round would stop collection for good.
         try {
            this.collect();
         } catch (Exception e) {
            LOG.debug("Exception thrown while writing dashboard metrics: ", e);
         }

      }, writeDelay, writeDelay, TimeUnit.MILLISECONDS);
   }

   /**
    * Writes the values that stay fixed while running, once, before the first scheduled collect().
    * Every successful memory sample later overwrites the memory maximum set here.
    */
   private void populateStaticInfo() {
      this.history.setNodeId(this.nodeIdProvider.getClusterId());
      this.history.getSnapshot().setClientCount(this.clusterInfoProvider.getConnectionLimit());
      this.history.getSnapshot().setMemoryMax(this.clusterInfoProvider.getMaxMemory());
      String version = this.clusterInfoProvider.getVersion();
      String hostname;
      try {
         // If the local host name cannot be resolved, "Unknown" is stored so startup carries on.
         hostname = InetAddress.getLocalHost().getHostName();
      } catch (UnknownHostException e) {
         hostname = "Unknown";
      }

      this.history.getSnapshot().setHostname(hostname);
      this.history.getSnapshot().setVersion(version);
   }

   @Override
   public MetricsHistory getHistory() {
      return this.history;
   }

   @Override
   public void collect() {
      // Rounds down to the start of the current bucket so every series from one run shares a key:
      // with an interval of 5000 and a clock of 1234567, 1234567 / 5000 = 246 and 246 * 5000 =
      // 1230000. Two runs in the same bucket write the same key, and the later value replaces the
      // earlier one. An interval of 0 makes the division throw ArithmeticException, which the
      // scheduled task catches and logs.
      long timestamp = System.currentTimeMillis() / (long)this.interval * (long)this.interval;
      this.collectConnections(timestamp);
      this.collectIncomingMessages(timestamp);
      this.collectOutgoingMessages(timestamp);
      this.collectSubscriptions(timestamp);
      this.collectRetainedMessages(timestamp);
      this.collectQueuedMessages(timestamp);
      this.collectNodeCount(timestamp);
      // These collectors take no timestamp because they overwrite single current values instead of
      // adding points.
      this.collectCpu();
      this.collectMemory();
      this.collectDisk();
      this.collectMqttStats();
      // Published once every callback is registered, not once they have all run; a future that is
      // still pending writes its value after this event.
      DashboardEvents.publish(DashboardEvents.METRICS_WRITTEN);
   }

   /**
    * Stores CPU usage in the snapshot. A failed future leaves the previous value in place, while a
    * null result is stored as 0.
    */
   private void collectCpu() {
      Futures.addCallback(this.cpuUsageProvider.collect(), new FutureCallback<Long>() {
         // onResult is a helper that onSuccess calls; it is not part of FutureCallback.
         public void onResult(@Nullable Long result) {
            if (result == null) {
               result = 0L;
            }

            // Math.toIntExact throws ArithmeticException instead of truncating if the sample does
            // not fit in an int.
            ScheduledMetricsCollector.this.history.getSnapshot().setCpuUsage(Math.toIntExact(result));
         }

         @Override
         public void onFailure(@NotNull Throwable t) {
            ScheduledMetricsCollector.LOG.debug("Collecting cpu failed: ", t);
         }

         @Override
         public void onSuccess(@Nullable Long result) {
            onResult(result);
         }
      }, MoreExecutors.directExecutor());
   }

   /**
    * Stores used memory and, on each success, refreshes the maximum from memoryUsageProvider,
    * replacing the value populateStaticInfo() took from clusterInfoProvider. A failure changes
    * neither value.
    */
   private void collectMemory() {
      Futures.addCallback(this.memoryUsageProvider.collect(), new FutureCallback<Long>() {
         public void onResult(@Nullable Long result) {
            if (result == null) {
               result = 0L;
            }

            ScheduledMetricsCollector.this.history.getSnapshot().setMemoryUsed(result);
            ScheduledMetricsCollector.this.history.getSnapshot().setMemoryMax(ScheduledMetricsCollector.this.memoryUsageProvider.getMaxMemory());
         }

         @Override
         public void onFailure(@NotNull Throwable t) {
            ScheduledMetricsCollector.LOG.debug("Collecting jvm memory failed: ", t);
         }

         @Override
         public void onSuccess(@Nullable Long result) {
            onResult(result);
         }
      }, MoreExecutors.directExecutor());
   }

   /**
    * Stores free disk space and the total from diskSpaceProvider.getTotalSpace(); a failed future
    * leaves both unchanged.
    */
   private void collectDisk() {
      Futures.addCallback(this.diskSpaceProvider.collect(), new FutureCallback<Long>() {
         public void onResult(@Nullable Long result) {
            if (result == null) {
               // A null result is stored as 1 here, not 0 as in the other collectors.
               result = 1L;
            }

            ScheduledMetricsCollector.this.history.getSnapshot().setDiskFree(result);
            ScheduledMetricsCollector.this.history.getSnapshot().setDiskTotal(ScheduledMetricsCollector.this.diskSpaceProvider.getTotalSpace());
         }

         @Override
         public void onFailure(@NotNull Throwable t) {
            ScheduledMetricsCollector.LOG.debug("Collecting disk space failed: ", t);
         }

         @Override
         public void onSuccess(@Nullable Long result) {
            onResult(result);
         }
      }, MoreExecutors.directExecutor());
   }

   /**
    * Copies four network counters from one GaugeStats result into the snapshot.
    */
   private void collectMqttStats() {
      Futures.addCallback(this.mqttStatsProvider.collect(), new FutureCallback<GaugeStats>() {
         public void onResult(@Nullable GaugeStats result) {
            // A null result resets all four counters to 0, while a failure keeps the previous four
            // values.
            if (result == null) {
               ScheduledMetricsCollector.this.history.getSnapshot().setBytesReceived(0L);
               ScheduledMetricsCollector.this.history.getSnapshot().setBytesSent(0L);
               ScheduledMetricsCollector.this.history.getSnapshot().setMessagesReceived(0L);
               ScheduledMetricsCollector.this.history.getSnapshot().setMessagesSent(0L);
            } else {
               ScheduledMetricsCollector.this.history.getSnapshot().setBytesReceived(result.getBytesReceived());
               ScheduledMetricsCollector.this.history.getSnapshot().setBytesSent(result.getBytesSent());
               ScheduledMetricsCollector.this.history.getSnapshot().setMessagesReceived(result.getMessagesReceived());
               ScheduledMetricsCollector.this.history.getSnapshot().setMessagesSent(result.getMessagesSent());
            }
         }

         @Override
         public void onFailure(@NotNull Throwable t) {
            ScheduledMetricsCollector.LOG.debug("Collecting mqtt network stats failed: ", t);
         }

         @Override
         public void onSuccess(@Nullable GaugeStats result) {
            onResult(result);
         }
      }, MoreExecutors.directExecutor());
   }

   /**
    * Adds a node count point under this round's timestamp. Because the callback captures that
    * timestamp, a late callback still lands in the bucket of the run that started it.
    */
   private void collectNodeCount(long timestamp) {
      Futures.addCallback(this.nodeCountProvider.collect(), new FutureCallback<Integer>() {
         public void onResult(@Nullable Integer result) {
            if (result == null) {
               result = 0;
            }

            // The Integer is unboxed and widened to long to match recordNodeCount.
            ScheduledMetricsCollector.this.history.recordNodeCount(timestamp, result);
         }

         // A failed future records no point, leaving a gap in the node count series for this
         // bucket.
         @Override
         public void onFailure(@NotNull Throwable t) {
            ScheduledMetricsCollector.LOG.debug("Collecting node count failed: ", t);
         }

         @Override
         public void onSuccess(@Nullable Integer result) {
            onResult(result);
         }
      }, MoreExecutors.directExecutor());
   }

   /**
    * Adds a queued message count point; null counts as 0, and a failure adds nothing.
    */
   private void collectQueuedMessages(long timestamp) {
      Futures.addCallback(this.queuedMessagesProvider.collect(), new FutureCallback<Long>() {
         public void onResult(@Nullable Long result) {
            if (result == null) {
               result = 0L;
            }

            ScheduledMetricsCollector.this.history.recordQueuedMessages(timestamp, result);
         }

         @Override
         public void onFailure(@NotNull Throwable t) {
            ScheduledMetricsCollector.LOG.debug("Collecting queued messages failed: ", t);
         }

         @Override
         public void onSuccess(@Nullable Long result) {
            onResult(result);
         }
      }, MoreExecutors.directExecutor());
   }

   /**
    * Adds a retained message count point, with the same null and failure handling as the queued
    * count.
    */
   private void collectRetainedMessages(long timestamp) {
      Futures.addCallback(this.retainedMessagesProvider.collect(), new FutureCallback<Long>() {
         public void onResult(@Nullable Long result) {
            if (result == null) {
               result = 0L;
            }

            ScheduledMetricsCollector.this.history.recordRetainedMessages(timestamp, result);
         }

         @Override
         public void onFailure(@NotNull Throwable t) {
            ScheduledMetricsCollector.LOG.debug("Collecting retained messages failed: ", t);
         }

         @Override
         public void onSuccess(@Nullable Long result) {
            onResult(result);
         }
      }, MoreExecutors.directExecutor());
   }

   /**
    * Adds a subscription count point; null is treated as 0, and failures are skipped as above.
    */
   private void collectSubscriptions(long timestamp) {
      Futures.addCallback(this.subscriptionsProvider.collect(), new FutureCallback<Long>() {
         public void onResult(@Nullable Long result) {
            if (result == null) {
               result = 0L;
            }

            ScheduledMetricsCollector.this.history.recordSubscriptions(timestamp, result);
         }

         @Override
         public void onFailure(@NotNull Throwable t) {
            ScheduledMetricsCollector.LOG.debug("Collecting subscriptions failed: ", t);
         }

         @Override
         public void onSuccess(@Nullable Long result) {
            onResult(result);
         }
      }, MoreExecutors.directExecutor());
   }

   /**
    * Records the outgoing message sample under this round's timestamp and copies its value into
    * the snapshot's start time.
    */
   private void collectOutgoingMessages(long timestamp) {
      Futures.addCallback(this.outgoingMessagesProvider.collect(), new FutureCallback<CounterSample>() {
         public void onResult(@Nullable CounterSample result) {
            if (result == null) {
               // A null sample becomes a zero-valued CounterSample stamped with this round's
               // timestamp, so both the series and the snapshot still receive a value.
               result = new CounterSample(timestamp, 0L);
            }

            ScheduledMetricsCollector.this.history.recordOutgoingMessages(timestamp, result);
            ScheduledMetricsCollector.this.history.getSnapshot().setStartTime(result.getValue());
         }

         @Override
         public void onFailure(@NotNull Throwable t) {
            ScheduledMetricsCollector.LOG.debug("Collecting outgoing messages failed: ", t);
         }

         @Override
         public void onSuccess(@Nullable CounterSample result) {
            onResult(result);
         }
      }, MoreExecutors.directExecutor());
   }

   /**
    * Records the incoming message sample under this round's timestamp and copies its value into
    * the snapshot's uptime, with the same null handling as the outgoing sample.
    */
   private void collectIncomingMessages(long timestamp) {
      Futures.addCallback(this.incomingMessagesProvider.collect(), new FutureCallback<CounterSample>() {
         public void onResult(@Nullable CounterSample result) {
            if (result == null) {
               result = new CounterSample(timestamp, 0L);
            }

            ScheduledMetricsCollector.this.history.recordIncomingMessages(timestamp, result);
            ScheduledMetricsCollector.this.history.getSnapshot().setUptime(result.getValue());
         }

         @Override
         public void onFailure(@NotNull Throwable t) {
            ScheduledMetricsCollector.LOG.debug("Collecting incoming messages failed: ", t);
         }

         @Override
         public void onSuccess(@Nullable CounterSample result) {
            onResult(result);
         }
      }, MoreExecutors.directExecutor());
   }

   /**
    * Adds a connection count point; the Integer result is widened to long because the connections
    * series stores Long values.
    */
   private void collectConnections(long timestamp) {
      Futures.addCallback(this.connectionCountProvider.collect(), new FutureCallback<Integer>() {
         public void onResult(@Nullable Integer result) {
            if (result == null) {
               result = 0;
            }

            ScheduledMetricsCollector.this.history.recordConnections(timestamp, (long)result);
         }

         @Override
         public void onFailure(@NotNull Throwable t) {
            ScheduledMetricsCollector.LOG.debug("Collecting connections failed: ", t);
         }

         @Override
         public void onSuccess(@Nullable Integer result) {
            onResult(result);
         }
      }, MoreExecutors.directExecutor());
   }
}
