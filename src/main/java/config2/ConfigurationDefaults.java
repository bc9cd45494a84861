/*
 * Builds the table of default values for the server's configuration properties. It holds a long
 * list of public string constants, each an exact property key, and one static map from those keys
 * to default text. Class initialization runs top to bottom, so the platform check sets onWindows
 * before the defaults field calls createDefaults. That method reads the flag for two
 * system-metrics keys and reads the processor count for the thread-pool and concurrency keys that
 * scale with the machine. Every value in the map is a String, whether it holds an integer, a
 * decimal, a boolean or a name, so parsing and range checks fall to whoever reads it.
 */
package config2;

import com.google.common.annotations.VisibleForTesting;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.sun.jna.Platform;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so the key constants and the defaults map are reached through the class
 * name. The constants carry no values themselves; the values exist only as entries that
 * createDefaults puts into the map.
 */
public class ConfigurationDefaults {

    /**
     * Starts false and is set only by the static block below, so a failed platform check leaves it
     * false. Static initializers run in textual order, so this field and the block finish before
     * the defaults field further down is initialized. Moving that field above them would make
     * createDefaults read false on every platform, which would turn the network and disk metric
     * defaults on for Windows too.
     */
    private static boolean onWindows = false;

    static {
        // Any Exception from the platform check is swallowed, so class loading, and with it the
        // whole defaults map, still succeeds. Within this class the flag is read only for the
        // network and disk metric defaults, so those two values are all that a failed check
        // changes.
        try {
            // JNA's Platform.isWindows reports whether the running JVM is on Windows. It is read
            // once here, and because the field is private and assigned nowhere else, later calls
            // to createDefaults reuse the same answer.
            onWindows = Platform.isWindows();
        } catch (final Exception ignored) {
        }
    }

    /**
     * Each public constant is the exact key under which createDefaults stores a default, so
     * lookups must use these strings verbatim. The keys mix dots, hyphens and underscores, as in
     * grace-period beside thread_pool_size. As static final String literals they are compile-time
     * constants, set before any static initializer runs, so createDefaults can use them wherever
     * they sit in the file.
     */
    public final static String shutdownGracePeriod = "persistence.shutdown.grace-period";
    public final static String shutdownTimeout = "persistence.shutdown.timeout";

    public final static String startupShutdownTimeout = "persistence.startup.shutdown.timeout";
    public final static String startupThreadPoolSize = "persistence.startup.thread_pool_size";

    public final static String mqttInflightMaxWindowSize = "mqtt.inflight.max-window-size";
    public final static String bucketCount = "persistence.bucket.count";
    public final static String subscriptionsMaxChunkSize = "persistence.subscriptions.max_chunk_size";
    public final static String clientSessionsMaxChunkSize = "persistence.client-sessions.max_chunk_size";
    public final static String retainedMessagesMaxChunkMemory = "persistence.retained-messages.max_chunk_memory";

    public final static String singleWriterThreadPoolSize = "single_writer.thread_pool_size";
    public final static String singleWriterCreditsPerExecution = "single_writer.credits_per_execution";
    public final static String singleWriterCheckSchedule = "single_writer.check_schedule";

    public final static String closeRetryMaxRetries = "persistence.close.retry.max_retries";
    public final static String closeRetryInterval = "persistence.close.retry.interval";
    public final static String bucketExecutorSize = "persistence.bucket.executor.size";
    public final static String bucketExecutorTimeout = "persistence.bucket.executor.timeout";
    public final static String connectedClientsReplicationBatchSize = "persistence.connected-clients.topic-tree-replication.batch-size";

    public final static String connectionAttributeValueMaxSize = "persistence.connection-attribute.value.max_size";

    public final static String topicTreeCleanupChunkSize = "topic-tree.cleanup.chunk-size";
    public final static String topicTreeDistributionLevel = "topic-tree.distribution-level";

    public final static String batchedReadCount = "persistence.batched.read.count";
    public final static String topicTreeBatchedReadCount = "persistence.topic-tree.batched.read.count";

    public final static String retainedBatchedReadCount = "persistence.retained.batched.read.count";

    public final static String replicationByteLimit = "persistence.replication.byte-limit";

    /**
     * The eight xodus environment keys are mirrored by the eight control-center.information
     * environment keys further down. createDefaults gives each pair the same text except gc.type,
     * which is put as upper-case DELETE here and lower-case delete for the information store.
     */
    public final static String xodusEnvironmentJmx = "xodus.persistence.environment.jmx";
    public final static String xodusGcType = "xodus.persistence.environment.gc.type";
    public final static String xodusGcDeletionDelay = "xodus.persistence.environment.gc.deletion.delay";
    public final static String xodusGcRunPeriod = "xodus.persistence.environment.gc.run.period";
    public final static String xodusGcFilesInterval = "xodus.persistence.environment.gc.files.interval";
    public final static String xodusGcMinAge = "xodus.persistence.environment.gc.min.age";
    public final static String xodusSyncPeriod = "xodus.persistence.environment.sync.period";
    public final static String xodusDurableWrites = "xodus.persistence.environment.durable.writes";

    public final static String xodusLogCacheMemoryPercentage = "xodus.persistence.environment.log-cache.memory-percentage";

    public final static String qos0MemoryHardLimitDivisor = "qos0.memory-hard-limit.divisor";
    public final static String qos0MemoryLimitPerClient = "qos0.memory-limit.per-client";
    public final static String metricsQueueSizeCacheDuration = "metrics.queue-size.cache.duration";

    public final static String qos0NotWritableQueueSize = "qos0.not-writable.queue-size";

    public final static String publishPollBatchSize = "publish.poll-batch-size";
    public final static String publishPollBatchByteSize = "publish.poll-batch-byte-size";

    public final static String sharedSubscriptionShards = "shared-subscription.shards";
    public final static String sharedSubscriptionQueueSize = "shared-subscription.queue-size";
    public final static String sharedSubscriptionQos0MemoryLimit = "shared-subscription.qos0.memory.limit.per-shared-subscription";
    public final static String sharedSubscriptionDiscardOldest = "shared-subscription.discard-oldest";
    public final static String sharedSubscriptionSizeCacheRefreshRate = "shared-subscription.size-cache.refresh-rate";
    public final static String sharedSubscriptionSizeCacheMaxSize = "shared-subscription.size-cache.max-size";
    public final static String sharedSubscriptionWithoutPacketIdMaxSize = "shared-subscription.without-packet-id.max-size";
    public final static String sharedSubscriptionWithoutPacketIdExpirySeconds = "shared-subscription.without-packet-id.expiry-seconds";

    public final static String retainedQueueSize = "retained.queue-size";
    public final static String telmeLinGetRetryDelay = "persistence.retained-message.get-retry-delay";

    public final static String telmeLinPersistenceType = "retained-message-persistence.type";

    public final static String telmeLinMemtableSizePortion = "retained-message-persistence.memtable.size-portion";
    public final static String telmeLinBlockCacheSizePortion = "retained-message-persistence.block-cache.size-portion";
    public final static String telmeLinBlockSize = "retained-message-persistence.block-size";

    public final static String messageExpiryFastEnabled = "message-expiry.fast.enabled";
    public final static String messageExpiryFastInterval = "message-expiry.fast.interval";
    public final static String messageExpiryFastCacheLimit = "message-expiry.fast.cache.limit";

    public final static String rocksdbStatsPersistPeriod = "persistence.rocksdb.stats-persist-period";
    public final static String rocksdbMaxLogFileSize = "persistence.rocksdb.max-log-file-size";
    public final static String rocksdbLogFileNumber = "persistence.rocksdb.log-file-number";
    public final static String rocksdbStatsHistoryBufferSize = "persistence.rocksdb.stats-history-buffer-size";

    public final static String replicationRequestLimit = "replication.request-limit";

    public final static String payloadCacheDuration = "payload_cache.duration";
    public final static String payloadCacheSize = "payload_cache.size";
    public final static String payloadCacheConcurrencyLevel = "payload_cache.concurrency_level";

    public final static String payloadPersistenceCleanupSchedule = "payload_persistence.cleanup_schedule";
    public final static String payloadPersistenceCleanupDelay = "payload_persistence.cleanup_delay";
    public final static String payloadPersistenceBucketCount = "payload_persistence.bucket_count";
    public final static String payloadPersistenceCleanupThreads = "payload_persistence.cleanup_threads";

    public final static String ixtaDorForceFlush = "publish-payload.force-flush";

    public final static String payloadPersistenceSuspectedCheckSchedule = "payload_persistence.suspected_check.schedule";
    public final static String payloadPersistenceLogStacktrace = "payload_persistence.log.stacktrace";
    public final static String payloadPersistenceVerifyReferenceCountPeriodically = "payload_persistence.verify_reference_count_periodically";
    public final static String payloadPersistenceReferenceCountVerificationDelay = "payload_persistence.reference_count_verification_delay";

    /**
     * This key and the memtable key start with payload-persistence (hyphen), while the other
     * payload persistence keys start with payload_persistence (underscore). Lookups must use each
     * spelling exactly as written.
     */
    public final static String payloadPersistenceType = "payload-persistence.type";

    public final static String payloadPersistenceMemtableSizePortion = "payload-persistence.memtable.size-portion";
    public final static String payloadPersistenceBlockCacheSizePortion = "payload_persistence.block-cache.size-portion";
    public final static String payloadPersistenceBlockSize = "payload_persistence.block-size";
    public final static String payloadPersistenceReplicationFinishedCheckSchedule = "payload_persistence.replication.replication-finished-check-schedule";

    public final static String controlCenterDefaultDataStoreEnabled = "control-center.default.data.store.enabled";
    public final static String controlCenterDefaultPort = "control-center.default.port";
    public final static String controlCenterDefaultBindAddress = "control-center.default.bind.address";
    public final static String controlCenterProductionMode = "control-center.production.mode";
    public final static String controlCenterLegacyPropertyToString = "control-center.legacy.property.to.string";
    public final static String controlCenterCloseIdleSessions = "control-center.close.idle.sessions";
    public final static String controlCenterIdleSessionTimeout = "control-center.idle.session.timeout";
    public final static String controlCenterSecureScheme = "control-center.secure.scheme";
    public final static String controlCenterSecureOutputBufferSize = "control-center.secure.output.buffer.size";
    public final static String controlCenterSecureRequestHeaderSize = "control-center.secure.request.header.size";
    public final static String controlCenterSecureResponseHeaderSize = "control-center.secure.response.header.size";
    public final static String controlCenterSecureSendServerVersion = "control-center.secure.send.server.version";
    public final static String controlCenterSecureSendDateHeader = "control-center.secure.send.date.header";
    public final static String controlCenterDefaultUserName = "control-center.default.user.name";
    public final static String controlCenterDefaultUserPassword = "control-center.default.user.password";

    public final static String controlCenterThreadPoolSizeMaximum = "control-center.thread-pool.size.maximum";
    public final static String controlCenterThreadPoolKeepAliveSeconds = "control-center.thread-pool.keep.alive.seconds";
    public final static String controlCenterInformationThreadPoolSizeMaximum = "control-center.information.thread-pool.size.maximum";
    public final static String controlCenterInformationThreadPoolKeepAliveSeconds = "control-center.information.thread-pool.keep.alive.seconds";

    public final static String controlCenterClientsPersistenceName = "control-center.clients.persistence.name";
    public final static String controlCenterRetainedMessagesPersistenceName = "control-center.retained-messages.persistence.name";
    public final static String controlCenterSharedSubscriptionPersistenceName = "control-center.shared-subscription.persistence.name";

    /**
     * Besides the keys that mirror the xodus environment, the information store has
     * entity-iterable cache keys and a minimum disk space key, which have no xodus counterpart.
     */
    public final static String controlCenterInformationEnvironmentJmx = "control-center.information.persistence.environment.jmx";
    public final static String controlCenterInformationGcType = "control-center.information.persistence.environment.gc.type";
    public final static String controlCenterInformationGcDeletionDelay = "control-center.information.persistence.environment.gc.deletion.delay";
    public final static String controlCenterInformationGcRunPeriod = "control-center.information.persistence.environment.gc.run.period";
    public final static String controlCenterInformationGcFilesInterval = "control-center.information.persistence.environment.gc.files.interval";
    public final static String controlCenterInformationGcMinAge = "control-center.information.persistence.environment.gc.min.age";
    public final static String controlCenterInformationSyncPeriod = "control-center.information.persistence.environment.sync.period";
    public final static String controlCenterInformationDurableWrites = "control-center.information.persistence.environment.durable.writes";
    public final static String controlCenterInformationEntityIterableCacheSize = "control-center.information.persistence.entity.iterable.cache.size";
    public final static String controlCenterInformationEntityIterableCacheThreadCount = "control-center.information.persistence.entity.iterable.cache.thread_count";
    public final static String controlCenterInformationEntityIterableCacheDirectValueMaxSize = "control-center.information.persistence.entity.iterable.cache.direct.value.max.size";
    public final static String controlCenterInformationGatherStatistics = "control-center.information.persistence.gather.statistics";
    public final static String controlCenterInformationManagement = "control-center.information.persistence.management";
    public final static String controlCenterInformationMinDiskSpace = "control-center.information.persistence.min.disk.space";

    public final static String controlCenterDashboardMetricsWriteDelay = "control-center.dashboard.metrics.write.delay";
    public final static String controlCenterDashboardAttentionLogWriteDelay = "control-center.dashboard.attention_log.write.delay";
    public final static String controlCenterDashboardTabPlotCountMax = "control-center.dashboard.tab.plot_count_max";
    public final static String controlCenterDashboardTabPlotInterval = "control-center.dashboard.tab.plot_interval";
    public final static String controlCenterDashboardFullGraphPlotCountMax = "control-center.dashboard.full_graph.plot_count_max";
    public final static String controlCenterDashboardFullGraphPlotInterval = "control-center.dashboard.full_graph.plot_interval";

    public final static String controlCenterMaxUserPropertiesVisibleCount = "control-center.max-user-properties-visible.count";
    public final static String controlCenterMaxSessionAttributesVisibleCount = "control-center.max-session-attributes-visible.count";
    public final static String controlCenterMaxClientsVisibleCount = "control-center.max-clients-visible.count";
    public final static String controlCenterMaxRequestBodySize = "control-center.max-request-body.size";

    public final static String controlCenterExtensionAuthenticationTimeout = "control-center.extension.authentication.timeout";

    public final static String informationStoresSchedulerReadDelay = "information.stores.scheduler.read.delay";

    public final static String supervisionEnabled = "supervision.enabled";
    public final static String supervisionSchedulerDelay = "supervision.scheduler.delay";
    public final static String supervisionGlobalTasksMaximum = "supervision.global.tasks.maximum";
    public final static String supervisionGlobalTasksMinimum = "supervision.global.tasks.minimum";

    public final static String overloadProtectionCountNettyEventloop = "overload-protection.count.netty-eventloop";
    public final static String overloadProtectionCountSingleWriter = "overload-protection.count.single-writer";
    public final static String overloadProtectionCountSingleWriterCallback = "overload-protection.count.single-writer-callback";
    public final static String overloadProtectionCountPersistence = "overload-protection.count.persistence";
    public final static String overloadProtectionCountExtension = "overload-protection.count.extension";

    public final static String publishServiceAddCreditsRate = "publish.service.add-credits.rate";
    public final static String initialClientCreditsPublish = "initial.client-credits.publish";
    public final static String initialClientCreditsPerTick = "initial.client-credits.per-tick";
    public final static String publishCostDefault = "publish.cost.default";
    public final static String retainedPublishFactor = "retained.publish.factor";
    public final static String movingAverageWindowSize = "moving.average.window.size";
    public final static String minSubscriberCountFactor = "min.subscriber.count.factor";
    public final static String receiveByteBufferSize = "receive.byte.buffer-size";
    public final static String movingAverageCount = "moving.average.count";
    public final static String minimumAmountOfClientsForMathLogCalculation = "minimum.amount-of-clients.for.math-log-calculation";
    public final static String throttledClientsSizeFactorGreaterThan = "throttled-clients.size-factor.greater-than";
    public final static String throttledClientsSizeFactorLessOrEqual = "throttled-clients.size-factor.less-or-equal";
    public final static String addCreditsRandomFactorPercentage = "add-credits.random-factor.percentage";
    public final static String resetAutoReadCreditsDivisor = "reset-auto-read.credits-divisor";

    public final static String xodusLogCacheUseNio = "xodus.log-cache.use-nio";
    public final static String publishMaxWritesBeforeFlush = "publish.max-writes-before-flush";

    @SuppressWarnings("unused")
    public final static String sharedSubscriptionCacheDuration = "shared_subscription_cache.duration";
    @SuppressWarnings("unused")
    public final static String sharedSubscriptionCacheSize = "shared_subscription_cache.size";
    public final static String sharedSubscriptionCacheConcurrencyLevel = "shared_subscription_cache.concurrency_level";

    public final static String sharedSubscriberCacheDuration = "shared_subscriber_cache.duration";
    public final static String sharedSubscriberCacheSize = "shared_subscriber_cache.size";
    public final static String sharedSubscriberCacheConcurrencyLevel = "shared_subscriber_cache.concurrency_level";


    public final static String cleanupJobSchedule = "cleanup_job.schedule";
    public final static String cleanupJobParallelism = "cleanup_job.parallelism";
    public final static String tombstoneMaxAge = "tombstone.max_age";

    public final static String vectorClockIgnoreThreshold = "vector-clock.ignore-threshold";
    public final static String vectorClockIgnoreSchedule = "vector-clock.ignore-schedule";
    public final static String offlineNodeMaxAge = "offline-node.max-age";

    public final static String nettyEpollEnabled = "netty.epoll-enabled";
    public final static String nettyShutdownLegacy = "netty-shutdown.legacy";
    public final static String nettyShutdownPartitionSize = "netty-shutdown.partition-size";

    public final static String mqttConnectionKeepAliveFactor = "mqtt.connection.keep-alive.factor";
    public final static String mqttAllowDollarTopics = "mqtt.allow-dollar-topics";
    public final static String mqttEventExecutorThreadCount = "mqtt.event-executor-thread-count";

    public final static String connectThrottlingInflightToQueue = "connect_throttling.inflight_to_queue";
    public final static String connectThrottlingTimeoutFactor = "connect_throttling.timeout_factor";
    public final static String connectThrottlingFeedbackToTimeBetween = "connect_throttling.feedback_to_time_between";
    public final static String connectThrottlingTokenBucketCostExponent = "connect_throttling.token_bucket_cost_exponent";
    public final static String connectThrottlingLowestOplLimit = "connect_throttling.lowest_opl_limit";
    public final static String connectThrottlingDynamicEnabled = "connect_throttling.dynamic_enabled";

    public final static String eventLoopGroupShutdownTimeout = "event-loop-group.shutdown.timeout";
    public final static String channelPersistenceShutdownTimeout = "channel-persistence.shutdown.timeout";

    public final static String messageOrderingQosZero = "message-ordering.qos.zero";
    public final static String dropMessagesQosZero = "drop-messages.qos.zero";


    public final static String clusterRetryIntervalReplicationFinished = "cluster.retry_interval.replication_finished";
    public final static String clusterRetryIntervalLeaveReplicationFinished = "cluster.retry_interval.leave_replication_finished";
    public final static String clusterConnectTimeout = "cluster.connect.timeout";
    public final static String clusterRequestDefaultTimeout = "cluster.request.default_timeout";
    public final static String clusterThreadPoolSizeMaximum = "cluster.thread-pool.size.maximum";

    public final static String talneMexIdCacheDuration = "cluster.publish_id_cache.duration";
    public final static String talneMexIdCacheSize = "cluster.publish_id_cache.size";

    public final static String clusterMergeJoinLeaveLogInterval = "cluster.merge-join-leave.log-interval";

    public final static String lwtDelayCheckSchedule = "lwt.delay-check-schedule";
    public final static String acknowledgeAfterStoringInPersistence = "acknowledge-after-storing-in-persistence";
    public final static String acknowledgeAfterReplication = "acknowledge.after.replication";

    public final static String clusterDiscoveryExtensionsReloadInterval = "cluster.discovery.extensions.reload-interval";
    public final static String clusterDiscoveryExtensionsInitTimeout = "cluster.discovery.extensions.init-timeout";
    public final static String clusterDiscoveryExtensionsCallbackAddedTimeout = "cluster.discovery.extensions.callback-added-timeout";

    public final static String executorSamplingRate = "executor.sampling-rate";

    public final static String listenerSocketReceiveBufferSize = "listener.socket.receive-buffer-size";
    public final static String listenerSocketSendBufferSize = "listener.socket.send-buffer-size";
    public final static String listenerClientWriteBufferHighThreshold = "listener.client-write-buffer.high-threshold";
    public final static String listenerClientWriteBufferLowThreshold = "listener.client-write-buffer.low-threshold";
    public final static String listenerSocketReceiveBufferSizeFallback = "listener.socket.receive-buffer-size.fallback";
    public final static String listenerSocketReceiveBufferSizeWhileSuspended = "listener.socket.receive-buffer-size.while-suspended";
    public final static String outgoingBandwidthThrottlingDefault = "outgoing.bandwidth-throttling.default";

    public final static String publishExpireInflightMessages = "publish.expire-inflight-messages";
    public final static String publishExpireInflightPubrel = "publish.expire-inflight-pubrel";

    public final static String connectRequestQueueMaxSize = "connect-request.queue.max-size";

    public final static String clusterPingSchedule = "cluster.ping.schedule";

    public final static String sharedAvailableQueueSizeModulo = "shared-available-queue-size-modulo";

    public final static String eventlogLegacyDatetime = "eventlog.legacy-datetime";

    public final static String hideClientPasswords = "hide-client-passwords";

    public final static String sslReloadEnabled = "ssl.reload_enabled";
    public final static String sslReloadInterval = "ssl.reload_interval";

    public final static String sslNativeOnWindows = "ssl.native_on_windows";

    public final static String startupGc = "startup.gc";

    public final static String clusterDebugEnabled = "cluster.debug.enabled";

    public final static String clusterJgroupsClusterName = "cluster.jgroups.cluster.name";

    public final static String clusterUdpIpTtl = "cluster.udp.ip_ttl";
    public final static String clusterUdpTos = "cluster.udp.tos";
    public final static String clusterUdpUcastRecvBufSize = "cluster.udp.ucast_recv_buf_size";
    public final static String clusterUdpUcastSendBufSize = "cluster.udp.ucast_send_buf_size";
    public final static String clusterUdpMcastRecvBufSize = "cluster.udp.mcast_recv_buf_size";
    public final static String clusterUdpMcastSendBufSize = "cluster.udp.mcast_send_buf_size";
    public final static String clusterUdpMaxBundleSize = "cluster.udp.max_bundle_size";

    public final static String clusterUdpThreadPoolEnabled = "cluster.udp.thread_pool_enabled";
    public final static String clusterUdpThreadPoolMinThreads = "cluster.udp.thread_pool_min_threads";
    public final static String clusterUdpThreadPoolMaxThreads = "cluster.udp.thread_pool_max_threads";
    public final static String clusterUdpThreadPoolKeepAliveTime = "cluster.udp.thread_pool_keep_alive_time";

    public final static String clusterUdpMerge3MinInterval = "cluster.udp.merge3.min_interval";
    public final static String clusterUdpMerge3MaxInterval = "cluster.udp.merge3.max_interval";

    public final static String clusterUdpFdSockClientBindPort = "cluster.udp.fd_sock.client_bind_port";
    public final static String clusterUdpFdSockNumTries = "cluster.udp.fd_sock.num_tries";

    public final static String clusterUdpVerifySuspectTimeout = "cluster.udp.verify_suspect.timeout";

    /**
     * These UDP keys are spelled nackack2, while the matching TCP keys are spelled nakack2. Each
     * must be looked up with the string exactly as written.
     */
    public final static String clusterUdpNackack2XmitInterval = "cluster.udp.nackack2.xmit_interval";
    public final static String clusterUdpNackack2XmitTableNumRows = "cluster.udp.nackack2.xmit_table_num_rows";
    public final static String clusterUdpNackack2XmitTableMaxCompactionTime = "cluster.udp.nackack2.xmit_table_max_compaction_time";
    public final static String clusterUdpNackack2UseMcastXmit = "cluster.udp.nackack2.use_mcast_xmit";
    public final static String clusterUdpNackack2DiscardDeliveredMsgs = "cluster.udp.nackack2.discard_delivered_msgs";

    public final static String clusterUdpUnicast3XmitInterval = "cluster.udp.unicast3.xmit_interval";
    public final static String clusterUdpUnicast3XmitTableNumRows = "cluster.udp.unicast3.xmit_table_num_rows";
    public final static String clusterUdpUnicast3XmitTableMsgsPerRow = "cluster.udp.unicast3.xmit_table_msgs_per_row";
    public final static String clusterUdpUnicast3XmitTableMaxCompactionTime = "cluster.udp.unicast3.xmit_table_max_compaction_time";
    public final static String clusterUdpUnicast3ConnExpiryTimeout = "cluster.udp.unicast3.conn_expiry_timeout";

    public final static String clusterUdpStableStabilityDelay = "cluster.udp.stable.stability_delay";
    public final static String clusterUdpStableDesiredAvgGossip = "cluster.udp.stable.desired_avg_gossip";
    public final static String clusterUdpStableMaxBytes = "cluster.udp.stable.max_bytes";

    public final static String clusterUdpGmsPrintLocalAddr = "cluster.udp.gms.print_local_addr";
    public final static String clusterUdpGmsJoinTimeout = "cluster.udp.gms.join_timeout";
    public final static String clusterUdpGmsJoinAttempts = "cluster.udp.gms.join_attempts";

    public final static String clusterUdpUfcMaxCredits = "cluster.udp.ufc.max_credits";
    public final static String clusterUdpUfcMinThreshold = "cluster.udp.ufc.min_threshold";
    public final static String clusterUdpMfcMaxCredits = "cluster.udp.mfc.max_credits";
    public final static String clusterUdpMfcMinThreshold = "cluster.udp.mfc.min_threshold";

    public final static String clusterUdpFrag2FragSize = "cluster.udp.frag2.frag_size";

    public final static String clusterUdpRsvpResendInterval = "cluster.udp.rsvp.resend_interval";
    public final static String clusterUdpRsvpTimeout = "cluster.udp.rsvp.timeout";

    public final static String clusterTcpRecvBufSize = "cluster.tcp.recv_buf_size";
    public final static String clusterTcpSendBufSize = "cluster.tcp.send_buf_size";
    public final static String clusterTcpMaxBundleSize = "cluster.tcp.max_bundle_size";
    public final static String clusterTcpBundleSize = "cluster.tcp.bundle_size";
    public final static String clusterTcpSockConnTimeout = "cluster.tcp.sock_conn_timeout";

    public final static String clusterTcpThreadPoolEnabled = "cluster.tcp.thread_pool_enabled";
    public final static String clusterTcpThreadPoolMinThreads = "cluster.tcp.thread_pool_min_threads";
    public final static String clusterTcpThreadPoolMaxThreads = "cluster.tcp.thread_pool_max_threads";
    public final static String clusterTcpThreadPoolKeepAliveTime = "cluster.tcp.thread_pool_keep_alive_time";

    public final static String clusterTcpMerge3MinInterval = "cluster.tcp.merge3.min_interval";
    public final static String clusterTcpMerge3MaxInterval = "cluster.tcp.merge3.max_interval";

    public final static String clusterTcpVerifySuspectTimeout = "cluster.tcp.verify_suspect.timeout";

    public final static String clusterTcpFdSockClientBindPort = "cluster.tcp.fd_sock.client_bind_port";
    public final static String clusterTcpFdSockNumTries = "cluster.tcp.fd_sock.num_tries";

    public final static String clusterTcpNakack2UseMcastXmit = "cluster.tcp.nakack2.use_mcast_xmit";
    public final static String clusterTcpNakack2DiscardDeliveredMsgs = "cluster.tcp.nakack2.discard_delivered_msgs";

    public final static String clusterTcpStableStabilityDelay = "cluster.tcp.stable.stability_delay";
    public final static String clusterTcpStableDesiredAvgGossip = "cluster.tcp.stable.desired_avg_gossip";
    public final static String clusterTcpStableMaxBytes = "cluster.tcp.stable.max_bytes";

    public final static String clusterTcpGmsPrintLocalAddr = "cluster.tcp.gms.print_local_addr";
    public final static String clusterTcpGmsJoinTimeout = "cluster.tcp.gms.join_timeout";
    public final static String clusterTcpGmsJoinAttempts = "cluster.tcp.gms.join_attempts";

    public final static String clusterTcpInputStreamBufSize = "cluster.tcp.input_stream_buf_size";

    public final static String clusterTcpMfcMaxCredits = "cluster.tcp.mfc.max_credits";
    public final static String clusterTcpMfcMinThreshold = "cluster.tcp.mfc.min_threshold";

    public final static String clusterTcpFrag2FragSize = "cluster.tcp.frag2.frag_size";

    public final static String clusterTcpClientBindPortEnabled = "cluster.tcp.client_bind_port.enabled";

    public final static String clusterTcpNio2Enabled = "cluster.tcp.nio2.enabled";

    public final static String systemMetricsEnabled = "system.metrics.enabled";
    public final static String systemMetricsProcessEnabled = "system.metrics.process.enabled";
    public final static String systemMetricsMemoryEnabled = "system.metrics.memory.enabled";
    public final static String systemMetricsNetworkEnabled = "system.metrics.network.enabled";
    public final static String systemMetricsCpuEnabled = "system.metrics.cpu.enabled";
    public final static String systemMetricsDiskEnabled = "system.metrics.disk.enabled";
    public final static String systemMetricsFilesystemEnabled = "system.metrics.filesystem.enabled";
    public final static String systemMetricsCacheTimeout = "system.metrics.cache.timeout";

    public final static String metricsJmxReporterEnabled = "metrics.jmx-reporter.enabled";

    public final static String disconnectWithReasonCode = "disconnect_with_reason_code";
    public final static String disconnectWithReasonString = "disconnect_with_reason_string";

    public final static String connackWithReasonCode = "connack_with_reason_code";
    public final static String connackWithReasonString = "connack_with_reason_string";

    public final static String userPropertiesSizeMax = "user_properties.size.max";

    public final static String topicAliasGlobalMemoryHardLimit = "topic-alias.global-memory.hard-limit";
    public final static String topicAliasGlobalMemorySoftLimit = "topic-alias.global-memory.soft-limit";
    public final static String logClientReasonStringOnDisconnect = "log_client_reason_string_on_disconnect";

    public final static String statisticsSendMinutes = "statistics.send.minutes";

    public final static String extensionTaskQueueExecutorCount = "extension.task-queue.executor-count";

    public final static String managedExtensionThreadPoolKeepAliveSeconds = "managed-extension.thread-pool.keep-alive.seconds";
    public final static String managedExtensionExecutorThreadPoolSize = "managed-extension-executor.thread-pool-size";
    public final static String managedExtensionExecutorShutdownTimeout = "managed-extension-executor.shutdown.timeout";

    public final static String extensionServiceRateLimit = "extension-service-rate-limit";
    public final static String extensionConsumerPollThreshold = "extension.consumer.poll-threshold";

    public final static String extensionPluginConsumerThreadCount = "extension.plugin-consumer.thread-count";
    public final static String extensionConsumerQueueSize = "extension-consumer.queue-size";
    public final static String extensionConsumerQos0MemoryLimitPerConsumer = "extension-consumer.qos0.memory.limit.per-consumer";
    public final static String extensionConsumerDiscardOldest = "extension-consumer.discard-oldest";
    public final static String extensionConsumerRemoveTimeoutSeconds = "extension-consumer.remove-timeout-seconds";
    public final static String extensionConsumerIsMatchingSubscriber = "extension-consumer.is-matching-subscriber";

    public final static String extensionClusterMessageMaxSize = "extension-cluster-message-max-size";
    public final static String extensionClusterMessageExecutorShutdownTimeout = "extension-cluster-message-executor.shutdown-timeout";

    public final static String enterpriseExtensionTrialModeTimeout = "enterprise-extension.trial-mode.timeout";

    public final static String authAllowUnauthenticatedConnections = "auth.allow-unauthenticated-connections";
    public final static String authProcessTimeout = "auth.process.timeout";

    /**
     * The seven controlCenterLocalBrabeVex keys all share the control-center.local.dropped.message
     * key prefix, so that prefix, not the constant names, is what appears in configuration.
     */
    public final static String controlCenterLocalBrabeVexGroupMetricMapMaxSize = "control-center.local.dropped.message.group.metric.map.max.size";
    public final static String controlCenterLocalBrabeVexClientMetricMapMaxSize = "control-center.local.dropped.message.client.metric.map.max.size";
    public final static String controlCenterLocalBrabeVexTotalMetricMapMaxSize = "control-center.local.dropped.message.total.metric.map.max.size";
    public final static String controlCenterLocalBrabeVexTotalMetricTimestampInterval = "control-center.local.dropped.message.total.metric.timestamp.interval";
    public final static String controlCenterLocalBrabeVexTotalMetricWriteSchedulerDelay = "control-center.local.dropped.message.total.metric.write.scheduler.delay";
    public final static String controlCenterLocalBrabeVexMetricInitialCleanDelay = "control-center.local.dropped.message.metric.initial.clean.delay";
    public final static String controlCenterLocalBrabeVexMetricCleanDelay = "control-center.local.dropped.message.metric.clean.delay";

    /**
     * The seltaZa keys all share the trace-recording. key prefix.
     */
    public final static String seltaZaEventloopQueueSize = "trace-recording.eventloop.queue.size";
    public final static String seltaZaLogPayloads = "trace-recording.log.payloads";
    public final static String seltaZaLogAuthData = "trace-recording.log.auth-data";
    public final static String seltaZaFileSize = "trace-recording.file-size";
    public final static String seltaZaChunkFileSize = "trace-recording.chunk.file-size";
    public final static String seltaZaDiskSpaceThreshold = "trace-recording.disk-space.threshold";

    public final static String downloadCleanUpDelay = "download.clean-up.delay";
    public final static String controlCenterLicenseSupportExpirationThreshold = "control-center.license.support.expiration.threshold";
    public final static String controlCenterLicenseExpirationThreshold = "control-center.license.expiration.threshold";
    public final static String sslNativeOcspRequestTimeout = "ssl.native.ocsp.request.timeout";
    public final static String sslNativeOcspRequestNonce = "ssl.native.ocsp.request.nonce";
    public final static String sslNativeOcspRequestMaxRetriesInvalid = "ssl.native.ocsp.request.max.retries.invalid";
    public final static String sslNativeOcspRequestRetryFailInterval = "ssl.native.ocsp.request.retry.fail.interval";
    public final static String sslNativeOcspDigestSha256 = "ssl.native.ocsp.digest.sha256";

    public final static String licenseCheckSchedule = "license.check.schedule";

    public final static String dataBackupXmlMaxFileSize = "data-backup.xml.max-file-size";
    public final static String dataBackupCollectChunkMaxFileSize = "data-backup.collect-chunk.max-file-size";
    public final static String dataBackupDiskSpaceThreshold = "data-backup.disk-space.threshold";
    public final static String dataBackupWriteExecutorPoolSize = "data-backup.write-executor.pool-size";
    public final static String dataBackupWriteExecutorKeepAlive = "data-backup.write-executor.keep-alive";
    public final static String dataExportZipBufferSize = "data-export.zip-buffer.size";
    public final static String dataExportStateCacheTtl = "data-export.state-cache.ttl";
    public final static String dataExportStateCacheSize = "data-export.state-cache.size";
    public final static String publishAttributeMaxKeySize = "publish-attribute.max-key-size";
    public final static String publishAttributeMaxValueSize = "publish-attribute.max-value-size";
    public final static String publishAttributesMaxSize = "publish-attributes.max-size";

    public final static String restApiDefaultPort = "rest-api.default.port";
    public final static String restApiDefaultBindAddress = "rest-api.default.bind.address";
    public final static String restApiExecutorPoolSize = "rest-api.executor.pool-size";
    public final static String restApiPaginationPageSizeMax = "rest-api.pagination.page-size.max";
    public final static String restApiPaginationPageSizeMin = "rest-api.pagination.page-size.min";
    public final static String restApiPaginationPageSizeDefault = "rest-api.pagination.page-size.default";

    public final static String mqttAddonsExpiredMessagesTopicMessageExpiry = "mqtt-addons.expired-messages-topic.message-expiry";

    public final static String mqttAddonsDroppedMessagesTopicMessageExpiry = "mqtt-addons.dropped-messages-topic.message-expiry";
    public final static String mqttAddonsDroppedMessagesTopicMinimumQos = "mqtt-addons.dropped-messages-topic.minimum-qos";
    public final static String mqttAddonsDroppedMessagesTopicIncludeExpiredTopic = "mqtt-addons.dropped-messages-topic.include-expired-topic";

    public final static String mqttAddonsDeadMessagesTopicMessageExpiry = "mqtt-addons.dead-messages-topic.message-expiry";

    public final static String clientEventsLifetimeMax = "client-events.lifetime.max";
    public final static String clientEventsLifetimeMin = "client-events.lifetime.min";
    public final static String clientEventsTimeFrameDurationBits = "client-events.time-frame-duration-bits";
    public final static String clientEventsExpiryPerTimeFrame = "client-events.expiry-per-time-frame";
    public final static String clientEventsClientBucketBits = "client-events.client-bucket-bits";
    public final static String clientEventsPersistenceBucketBits = "client-events.persistence.bucket-bits";
    public final static String clientEventsPersistenceMemtableSizePortion = "client-events.persistence.memtable.size-portion";
    public final static String clientEventsPersistenceBlockCacheSizePortion = "client-events.persistence.block-cache.size-portion";
    public final static String clientEventsPersistenceBlockSize = "client-events.persistence.block-size";
    public final static String clientEventsMaxHandleBits = "client-events.max-handle-bits";
    public final static String clientEventsGetMaxBytes = "client-events.get.max-bytes";
    public final static String clientEventsReplicateMaxBytes = "client-events.replicate.max-bytes";
    public final static String clientEventsControlCenterMaximumAmount = "client-events.control-center.maximum-amount";

    public final static String messageAvailableParallel = "message-available-parallel";
    public final static String pendingWillsParallel = "pending-wills-parallel";
    public final static String clientSessionNodeLeftParallel = "client-session-node-left-parallel";

    public final static String clientEventsEnabled = "client-events.enabled";
    public final static String mqttAddonsExpiredMessagesTopicEnabled = "mqtt-addons.expired-messages-topic.enabled";
    public final static String mqttAddonsDroppedMessagesTopicEnabled = "mqtt-addons.dropped-messages-topic.enabled";
    public final static String mqttAddonsDeadMessagesTopicEnabled = "mqtt-addons.dead-messages-topic.enabled";
    public final static String clusterReplicationReplicaCount = "cluster.replication.replica-count";
    public final static String dataBackupImportPerThreadMemory = "data-backup.import.per-thread-memory";

    /**
     * Built once during class initialization by calling createDefaults. The final modifier fixes
     * only the reference, and the object is the HashMap that method returns. HashMap iteration
     * order is unspecified, so anyone iterating the entries must not rely on the order of the
     * puts.
     */
    public final static Map<String, String> defaults = createDefaults();

    /**
     * Package-private and marked for tests, so a test can build a fresh map. Each call allocates a
     * new HashMap, fills it with one put per key and returns it. Values that depend on the machine
     * are recomputed from the current processor count on every call, while the Windows check
     * reuses the flag set during class initialization.
     */
    @VisibleForTesting
    final static @NotNull Map<String, String> createDefaults() {

        // This local shadows the static field of the same name. Every put below goes into this new
        // map, which becomes the published map only when the field initializer stores the return
        // value.
        final Map<String, String> defaults = new HashMap<>();
        // availableProcessors is read separately for each of the three strings. On an 8-processor
        // machine they are "8", "16" and "32".
        final String processors = Integer.toString(Runtime.getRuntime().availableProcessors());
        final String processorsTimesTwo = Integer.toString(Runtime.getRuntime().availableProcessors() * 2);
        final String processorsTimesFour = Integer.toString(Runtime.getRuntime().availableProcessors() * 4);

        // Decimal text such as "1.5" must be parsed as floating point. In this group only the
        // event executor thread count scales with the machine.
        defaults.put(mqttConnectionKeepAliveFactor, "1.5");
        defaults.put(mqttAllowDollarTopics, "false");
        defaults.put(mqttEventExecutorThreadCount, processorsTimesTwo);
        defaults.put(mqttInflightMaxWindowSize, "50");

        // Same "64" as payloadPersistenceBucketCount, but each key is put on its own, so changing
        // one default leaves the other untouched.
        defaults.put(bucketCount, "64");

        // Both chunk sizes are the plain count "2000". The chunk memory on the next lines is
        // instead a computed product.
        defaults.put(subscriptionsMaxChunkSize, "2000");
        defaults.put(clientSessionsMaxChunkSize, "2000");
        // Operator precedence makes * bind before +, so 10 * 1024 * 1024 becomes the int
        // 10,485,760 first and then the text "10485760". Every computed size below follows the
        // same pattern.
        defaults.put(retainedMessagesMaxChunkMemory, "" + 10 * 1024 * 1024);

        // On an 8-processor machine this is "16"; the credits per execution "65" and the check
        // schedule "500" do not scale.
        defaults.put(singleWriterThreadPoolSize, processorsTimesTwo);
        defaults.put(singleWriterCreditsPerExecution, "65");
        defaults.put(singleWriterCheckSchedule, "500");

        // Three connect-throttling ratios share "2.0", which must be parsed as decimals. The other
        // three are the integer "500", the integer "4" and the boolean "true".
        defaults.put(connectThrottlingInflightToQueue, "2.0");
        defaults.put(connectThrottlingFeedbackToTimeBetween, "2.0");
        defaults.put(connectThrottlingTimeoutFactor, "2.0");
        defaults.put(connectThrottlingLowestOplLimit, "500");
        defaults.put(connectThrottlingTokenBucketCostExponent, "4");
        defaults.put(connectThrottlingDynamicEnabled, "true");

        // The grace period "2000" and the shutdown timeout "300" are independent; the startup
        // shutdown timeout below reuses the text "300".
        defaults.put(shutdownGracePeriod, "2000");
        defaults.put(shutdownTimeout, "300");

        defaults.put(startupShutdownTimeout, "300");
        // Uses processorsTimesFour, for example "32" on 8 processors. Only this key and
        // replicationRequestLimit scale by four.
        defaults.put(startupThreadPoolSize, processorsTimesFour);

        defaults.put(xodusEnvironmentJmx, "false");
        // Upper-case here, whereas the information store's gc.type is put in lower case, so the
        // two strings differ under a case-sensitive comparison.
        defaults.put(xodusGcType, "DELETE");
        defaults.put(xodusGcDeletionDelay, "60000");
        defaults.put(xodusGcRunPeriod, "30000");
        defaults.put(xodusGcFilesInterval, "1");
        defaults.put(xodusGcMinAge, "2");
        defaults.put(xodusSyncPeriod, "1000");
        // Durable writes are off for this environment, as they are for the information store.
        defaults.put(xodusDurableWrites, "false");
        defaults.put(xodusLogCacheMemoryPercentage, "25");

        // Both QoS 0 flags default to "true".
        defaults.put(messageOrderingQosZero, "true");
        defaults.put(dropMessagesQosZero, "true");

        // "60" for the event loop group and "180" for channel persistence;
        // managedExtensionExecutorShutdownTimeout also uses "180".
        defaults.put(eventLoopGroupShutdownTimeout, "60");
        defaults.put(channelPersistenceShutdownTimeout, "180");

        // Both retry intervals are "1000". The request default timeout "100" is a hundredth of the
        // connect timeout "10000".
        defaults.put(clusterRetryIntervalReplicationFinished, "1000");
        defaults.put(clusterRetryIntervalLeaveReplicationFinished, "1000");
        defaults.put(clusterRequestDefaultTimeout, "100");
        defaults.put(clusterConnectTimeout, "10000");
        // SSL reload is on with interval "10". sslNativeOnWindows is a fixed "false" and does not
        // consult onWindows.
        defaults.put(sslReloadEnabled, "true");
        defaults.put(sslReloadInterval, "10");
        defaults.put(sslNativeOnWindows, "false");
        // "8", the same upper bound that the UDP and TCP thread pools get for their max threads.
        defaults.put(clusterThreadPoolSizeMaximum, "8");

        // 500 retries at interval "100"; the bucket executor uses size "1" and timeout "60", and
        // the replication batch size is "100".
        defaults.put(closeRetryMaxRetries, "500");
        defaults.put(closeRetryInterval, "100");
        defaults.put(bucketExecutorSize, "1");
        defaults.put(bucketExecutorTimeout, "60");
        defaults.put(connectedClientsReplicationBatchSize, "100");

        // 10 * 1024 = 10,240, stored as "10240".
        defaults.put(connectionAttributeValueMaxSize, "" + 10 * 1024);

        // Cleanup chunk size "100" and distribution level "3".
        defaults.put(topicTreeCleanupChunkSize, "100");
        defaults.put(topicTreeDistributionLevel, "3");

        // Three separately tuned read counts: "100" in general, "1000" for the topic tree and
        // "163840" for retained messages. Changing one leaves the others as they are.
        defaults.put(batchedReadCount, "100");
        defaults.put(topicTreeBatchedReadCount, "1000");
        defaults.put(retainedBatchedReadCount, "163840");
        // Same 10,485,760 as retainedMessagesMaxChunkMemory, clientEventsReplicateMaxBytes and
        // dataBackupXmlMaxFileSize, each computed on its own.
        defaults.put(replicationByteLimit, "" + 10 * 1024 * 1024); //10MB

        // talneMexIdCacheDuration is "150" and talneMexIdCacheSize is "1000000".
        defaults.put(talneMexIdCacheDuration, "150");
        defaults.put(talneMexIdCacheSize, "1000000");

        defaults.put(clusterMergeJoinLeaveLogInterval, "10000");

        defaults.put(lwtDelayCheckSchedule, "1");

        // Reload interval "60"; both the init timeout and the callback-added timeout are "120".
        defaults.put(clusterDiscoveryExtensionsReloadInterval, "60");
        defaults.put(clusterDiscoveryExtensionsInitTimeout, "120");
        defaults.put(clusterDiscoveryExtensionsCallbackAddedTimeout, "120");

        // Twice the processor count, for example "16" on 8 processors.
        defaults.put(extensionPluginConsumerThreadCount, processorsTimesTwo);
        // Queue size "500000", QoS 0 limit 50 * 1024 * 1024 = 52,428,800 and discard-oldest
        // "false". These are the same three defaults the shared-subscription keys receive.
        defaults.put(extensionConsumerQueueSize, "500000");
        defaults.put(extensionConsumerQos0MemoryLimitPerConsumer, "" + 50 * 1024 * 1024);
        defaults.put(extensionConsumerDiscardOldest, "false");
        defaults.put(extensionConsumerIsMatchingSubscriber, "true");

        defaults.put(executorSamplingRate, "10");

        defaults.put(payloadCacheDuration, "10000");
        defaults.put(payloadCacheSize, "10000");
        // A fixed "16", unlike the shared subscriber and subscription caches, whose concurrency
        // level is the processor count.
        defaults.put(payloadCacheConcurrencyLevel, "16");

        defaults.put(payloadPersistenceCleanupSchedule, "250");
        defaults.put(payloadPersistenceCleanupDelay, "2000");
        // Cleanup threads scale as processorsTimesTwo, while the schedule "250", the delay "2000"
        // and the bucket count "64" are fixed.
        defaults.put(payloadPersistenceCleanupThreads, processorsTimesTwo);
        defaults.put(payloadPersistenceBucketCount, "64");
        defaults.put(payloadPersistenceVerifyReferenceCountPeriodically, "false");
        defaults.put(payloadPersistenceReferenceCountVerificationDelay, "150");
        defaults.put(ixtaDorForceFlush, "true");
        // Evaluates to 3,600. The parentheses change nothing, because * already binds before +.
        defaults.put(payloadPersistenceSuspectedCheckSchedule, "" + (60 * 60));
        defaults.put(payloadPersistenceLogStacktrace, "false");

        defaults.put(xodusLogCacheUseNio, "false");

        // The subscriber and subscription caches share duration "1000", size "10000" and the
        // processor count as concurrency level.
        defaults.put(sharedSubscriberCacheDuration, "1000");
        defaults.put(sharedSubscriberCacheSize, "10000");
        defaults.put(sharedSubscriberCacheConcurrencyLevel, processors);
        defaults.put(sharedSubscriptionCacheDuration, "1000");
        defaults.put(sharedSubscriptionCacheSize, "10000");
        defaults.put(sharedSubscriptionCacheConcurrencyLevel, processors);

        // Schedule "4" and parallelism "1". The tombstoneMaxAge "18000" equals offlineNodeMaxAge
        // and enterpriseExtensionTrialModeTimeout.
        defaults.put(cleanupJobSchedule, "4");
        defaults.put(cleanupJobParallelism, "1");
        defaults.put(tombstoneMaxAge, "18000");

        // The threshold "14400" is 40 times the schedule "360".
        defaults.put(vectorClockIgnoreThreshold, "14400");
        defaults.put(vectorClockIgnoreSchedule, "360");

        defaults.put(offlineNodeMaxAge, "18000");

        // Epoll on, legacy shutdown off and partition size "100".
        defaults.put(nettyEpollEnabled, "true");
        defaults.put(nettyShutdownLegacy, "false");
        defaults.put(nettyShutdownPartitionSize, "100");

        defaults.put(startupGc, "true");

        defaults.put(controlCenterDefaultDataStoreEnabled, "true");
        defaults.put(controlCenterDefaultPort, "8080");
        defaults.put(controlCenterDefaultBindAddress, "127.0.0.1");
        // Production mode, legacy property toString and idle-session closing are all "true". The
        // idle timeout "14400" is the same text as vectorClockIgnoreThreshold.
        defaults.put(controlCenterProductionMode, "true");
        defaults.put(controlCenterLegacyPropertyToString, "true");
        defaults.put(controlCenterCloseIdleSessions, "true");
        defaults.put(controlCenterIdleSessionTimeout, "14400");
        // Scheme "https", output buffer "32768" and request and response header sizes of "8192"
        // each. The server version is sent but the date header is not.
        defaults.put(controlCenterSecureScheme, "https");
        defaults.put(controlCenterSecureOutputBufferSize, "32768");
        defaults.put(controlCenterSecureRequestHeaderSize, "8192");
        defaults.put(controlCenterSecureResponseHeaderSize, "8192");
        defaults.put(controlCenterSecureSendServerVersion, "true");
        defaults.put(controlCenterSecureSendDateHeader, "false");
        defaults.put(controlCenterDefaultUserName, "admin");
        defaults.put(controlCenterDefaultUserPassword, "a68d23045829634737a59e501d4086f9444c95f379fb0208ba5ccb485eb7c0d1");
        // The general pool max is "4" and the information pool max is "2", both with keep-alive
        // "30".
        defaults.put(controlCenterThreadPoolSizeMaximum, "4");
        defaults.put(controlCenterThreadPoolKeepAliveSeconds, "30");
        defaults.put(controlCenterInformationThreadPoolSizeMaximum, "2");
        defaults.put(controlCenterInformationThreadPoolKeepAliveSeconds, "30");

        // Three distinct store names, each starting with "control-center-".
        defaults.put(controlCenterClientsPersistenceName, "control-center-clients-session-persistence");
        defaults.put(controlCenterRetainedMessagesPersistenceName, "control-center-retained-messages-persistence");
        defaults.put(controlCenterSharedSubscriptionPersistenceName, "control-center-shared-subscriptions-persistence");

        defaults.put(controlCenterInformationEnvironmentJmx, "false");
        // Lower-case here, unlike the upper-case xodusGcType default.
        defaults.put(controlCenterInformationGcType, "delete");
        defaults.put(controlCenterInformationGcDeletionDelay, "60000");
        defaults.put(controlCenterInformationGcRunPeriod, "30000");
        defaults.put(controlCenterInformationGcFilesInterval, "1");
        defaults.put(controlCenterInformationGcMinAge, "2");
        defaults.put(controlCenterInformationSyncPeriod, "1000");
        defaults.put(controlCenterInformationDurableWrites, "false");
        // Entity-iterable cache size "1024", one thread and direct value max "512"; statistics
        // gathering and management are off.
        defaults.put(controlCenterInformationEntityIterableCacheSize, "1024");
        defaults.put(controlCenterInformationEntityIterableCacheThreadCount, "1");
        defaults.put(controlCenterInformationEntityIterableCacheDirectValueMaxSize, "512");
        defaults.put(controlCenterInformationGatherStatistics, "false");
        defaults.put(controlCenterInformationManagement, "false");
        // 2,147,483,648 is one more than Integer.MAX_VALUE, so this text parses only as a long or
        // wider type.
        defaults.put(controlCenterInformationMinDiskSpace, "2147483648");

        // Both write delays are "5000". The tab and full-graph pairs are identical: max count
        // "360" and interval "10000".
        defaults.put(controlCenterDashboardMetricsWriteDelay, "5000");
        defaults.put(controlCenterDashboardAttentionLogWriteDelay, "5000");
        defaults.put(controlCenterDashboardTabPlotCountMax, "360");
        defaults.put(controlCenterDashboardTabPlotInterval, "10000");
        defaults.put(controlCenterDashboardFullGraphPlotCountMax, "360");
        defaults.put(controlCenterDashboardFullGraphPlotInterval, "10000");

        // User properties "500", and session attributes and clients "100" each. The request body
        // limit "1048576" is the literal form of 1024 * 1024.
        defaults.put(controlCenterMaxUserPropertiesVisibleCount, "500");
        defaults.put(controlCenterMaxSessionAttributesVisibleCount, "100");
        defaults.put(controlCenterMaxClientsVisibleCount, "100");
        defaults.put(controlCenterMaxRequestBodySize, "1048576");

        defaults.put(controlCenterExtensionAuthenticationTimeout, "30");

        defaults.put(informationStoresSchedulerReadDelay, "5000");

        // Enabled with delay "100"; the task maximum "75000" is 200 times the minimum "375".
        defaults.put(supervisionEnabled, "true");
        defaults.put(supervisionSchedulerDelay, "100");
        defaults.put(supervisionGlobalTasksMaximum, "75000");
        defaults.put(supervisionGlobalTasksMinimum, "375");

        // All five overload-protection count flags are "true".
        defaults.put(overloadProtectionCountNettyEventloop, "true");
        defaults.put(overloadProtectionCountSingleWriter, "true");
        defaults.put(overloadProtectionCountSingleWriterCallback, "true");
        defaults.put(overloadProtectionCountPersistence, "true");
        defaults.put(overloadProtectionCountExtension, "true");

        // Add-credits rate "200". The initial credits "50000" are ten times publishCostDefault
        // "5000", and per-tick credits are "2000".
        defaults.put(publishServiceAddCreditsRate, "200");
        defaults.put(initialClientCreditsPublish, "50000");
        defaults.put(initialClientCreditsPerTick, "2000");
        defaults.put(publishCostDefault, "5000");
        defaults.put(retainedPublishFactor, "1");
        defaults.put(movingAverageWindowSize, "25");
        defaults.put(movingAverageCount, "10000");
        defaults.put(resetAutoReadCreditsDivisor, "1");
        // The factors "2.0" and "5.0" are decimals. The random factor "50", the math-log client
        // minimum "100", the subscriber factor "10" and the receive buffer "1536" are integers.
        defaults.put(throttledClientsSizeFactorGreaterThan, "2.0");
        defaults.put(throttledClientsSizeFactorLessOrEqual, "5.0");
        defaults.put(addCreditsRandomFactorPercentage, "50");
        defaults.put(minimumAmountOfClientsForMathLogCalculation, "100");
        defaults.put(minSubscriberCountFactor, "10");
        defaults.put(receiveByteBufferSize, "1536");

        // Debug is off, and the JGroups cluster name is a fixed literal.
        defaults.put(clusterDebugEnabled, "false");
        defaults.put(clusterJgroupsClusterName, "HMQ4");
        // TTL "4", TOS "8", and "5000000" for all four unicast and multicast buffers. The max
        // bundle "64000" equals the TCP max bundle.
        defaults.put(clusterUdpIpTtl, "4");
        defaults.put(clusterUdpTos, "8");
        defaults.put(clusterUdpUcastRecvBufSize, "5000000");
        defaults.put(clusterUdpUcastSendBufSize, "5000000");
        defaults.put(clusterUdpMcastRecvBufSize, "5000000");
        defaults.put(clusterUdpMcastSendBufSize, "5000000");
        defaults.put(clusterUdpMaxBundleSize, "64000");
        // Thread pool enabled with "2" to "8" threads and keep-alive "5000", the same as the TCP
        // pool.
        defaults.put(clusterUdpThreadPoolEnabled, "true");
        defaults.put(clusterUdpThreadPoolMinThreads, "2");
        defaults.put(clusterUdpThreadPoolMaxThreads, "8");
        defaults.put(clusterUdpThreadPoolKeepAliveTime, "5000");
        // The merge3 interval runs from "10000" to "30000", minimum below maximum, and the TCP
        // block repeats both values.
        defaults.put(clusterUdpMerge3MinInterval, "10000");
        defaults.put(clusterUdpMerge3MaxInterval, "30000");
        // Client bind port "0" and "3" tries, repeated for TCP; the verify-suspect timeout "1500"
        // is repeated there as well.
        defaults.put(clusterUdpFdSockClientBindPort, "0");
        defaults.put(clusterUdpFdSockNumTries, "3");
        defaults.put(clusterUdpVerifySuspectTimeout, "1500");
        // Xmit interval "500", "100" rows and compaction "30000". Multicast xmit is off and
        // delivered messages are discarded, as for TCP nakack2.
        defaults.put(clusterUdpNackack2XmitInterval, "500");
        defaults.put(clusterUdpNackack2XmitTableNumRows, "100");
        defaults.put(clusterUdpNackack2XmitTableMaxCompactionTime, "30000");
        defaults.put(clusterUdpNackack2UseMcastXmit, "false");
        defaults.put(clusterUdpNackack2DiscardDeliveredMsgs, "true");
        // Interval "500", "100" rows of "2000" messages, compaction "60000" (twice the nackack2
        // value) and connection expiry "0".
        defaults.put(clusterUdpUnicast3XmitInterval, "500");
        defaults.put(clusterUdpUnicast3XmitTableNumRows, "100");
        defaults.put(clusterUdpUnicast3XmitTableMsgsPerRow, "2000");
        defaults.put(clusterUdpUnicast3XmitTableMaxCompactionTime, "60000");
        defaults.put(clusterUdpUnicast3ConnExpiryTimeout, "0");
        // Stability delay "1000", gossip "50000", max bytes "40000000", join timeout "2000" with
        // "10" attempts, and no local address print. All of these are repeated for TCP.
        defaults.put(clusterUdpStableStabilityDelay, "1000");
        defaults.put(clusterUdpStableDesiredAvgGossip, "50000");
        defaults.put(clusterUdpStableMaxBytes, "40000000");
        defaults.put(clusterUdpGmsPrintLocalAddr, "false");
        defaults.put(clusterUdpGmsJoinTimeout, "2000");
        defaults.put(clusterUdpGmsJoinAttempts, "10");
        // UFC and MFC both get "20000000" credits and a decimal threshold of "0.4"; the TCP MFC
        // pair matches.
        defaults.put(clusterUdpUfcMaxCredits, "20000000");
        defaults.put(clusterUdpUfcMinThreshold, "0.4");
        defaults.put(clusterUdpMfcMaxCredits, "20000000");
        defaults.put(clusterUdpMfcMinThreshold, "0.4");
        // Fragment size "60000", the same as for TCP; RSVP resend interval "2000" and timeout
        // "10000".
        defaults.put(clusterUdpFrag2FragSize, "60000");
        defaults.put(clusterUdpRsvpResendInterval, "2000");
        defaults.put(clusterUdpRsvpTimeout, "10000");
        // "50000000", ten times the UDP buffers.
        defaults.put(clusterTcpRecvBufSize, "50000000");
        defaults.put(clusterTcpSendBufSize, "50000000");
        defaults.put(clusterTcpMaxBundleSize, "64000");
        // Bundle size "16384" sits below the max bundle "64000"; the socket connect timeout is
        // "300".
        defaults.put(clusterTcpBundleSize, "16384");
        defaults.put(clusterTcpSockConnTimeout, "300");
        defaults.put(clusterTcpThreadPoolEnabled, "true");
        defaults.put(clusterTcpThreadPoolMinThreads, "2");
        defaults.put(clusterTcpThreadPoolMaxThreads, "8");
        defaults.put(clusterTcpThreadPoolKeepAliveTime, "5000");
        defaults.put(clusterTcpMerge3MinInterval, "10000");
        defaults.put(clusterTcpMerge3MaxInterval, "30000");
        defaults.put(clusterTcpVerifySuspectTimeout, "1500");
        defaults.put(clusterTcpFdSockClientBindPort, "0");
        defaults.put(clusterTcpFdSockNumTries, "3");
        defaults.put(clusterTcpNakack2UseMcastXmit, "false");
        defaults.put(clusterTcpNakack2DiscardDeliveredMsgs, "true");
        defaults.put(clusterTcpStableStabilityDelay, "1000");
        defaults.put(clusterTcpStableDesiredAvgGossip, "50000");
        defaults.put(clusterTcpStableMaxBytes, "40000000");
        defaults.put(clusterTcpGmsPrintLocalAddr, "false");
        defaults.put(clusterTcpGmsJoinTimeout, "2000");
        defaults.put(clusterTcpGmsJoinAttempts, "10");
        defaults.put(clusterTcpMfcMaxCredits, "20000000");
        defaults.put(clusterTcpMfcMinThreshold, "0.4");
        defaults.put(clusterTcpFrag2FragSize, "60000");
        // Client bind port and NIO2 both default to "false".
        defaults.put(clusterTcpClientBindPortEnabled, "false");
        defaults.put(clusterTcpNio2Enabled, "false");
        // 1024 * 1024 = 1,048,576.
        defaults.put(clusterTcpInputStreamBufSize, "" + 1024 * 1024);

        // network and disk metrics are turned off by default on Windows
        defaults.put(systemMetricsEnabled, "true");
        defaults.put(systemMetricsProcessEnabled, "true");
        defaults.put(systemMetricsMemoryEnabled, "true");
        // On Windows these two become "false". If the platform check failed, onWindows is false
        // and both stay "true".
        defaults.put(systemMetricsNetworkEnabled, onWindows ? "false" : "true");
        defaults.put(systemMetricsDiskEnabled, onWindows ? "false" : "true");
        defaults.put(systemMetricsCpuEnabled, "true");
        defaults.put(systemMetricsFilesystemEnabled, "true");
        defaults.put(systemMetricsCacheTimeout, "10");

        defaults.put(metricsJmxReporterEnabled, "true");

        // The disconnect and connack reason code and reason string flags are all "true", as is
        // metricsJmxReporterEnabled above.
        defaults.put(disconnectWithReasonCode, "true");
        defaults.put(disconnectWithReasonString, "true");

        defaults.put(connackWithReasonCode, "true");
        defaults.put(connackWithReasonString, "true");

        // 5 * 1024 * 1024 = 5,242,880.
        defaults.put(userPropertiesSizeMax, "" + 5 * 1024 * 1024);
        defaults.put(topicAliasGlobalMemoryHardLimit, "" + 200 * 1024 * 1024);//The hard limit for the global maximum of memory allocation for topic aliases
        // 50 * 1024 * 1024 = 52,428,800, a quarter of the hard limit's 209,715,200.
        defaults.put(topicAliasGlobalMemorySoftLimit, "" + 50 * 1024 * 1024);

        // Divisor "4" and per-client limit 5,242,880.
        defaults.put(qos0MemoryHardLimitDivisor, "4");
        defaults.put(qos0MemoryLimitPerClient, "" + 5 * 1024 * 1024);
        defaults.put(metricsQueueSizeCacheDuration, "1000");

        // Not-writable queue "1000", poll batch "50", poll byte size 5,242,880 and max writes
        // before flush "128".
        defaults.put(qos0NotWritableQueueSize, "1000");
        defaults.put(publishPollBatchSize, "50");
        defaults.put(publishPollBatchByteSize, "" + 5 * 1024 * 1024);
        defaults.put(publishMaxWritesBeforeFlush, "128");
        // Shards "100". The queue size, the QoS 0 limit and discard-oldest match the
        // extension-consumer defaults.
        defaults.put(sharedSubscriptionShards, "100");
        defaults.put(sharedSubscriptionQueueSize, "500000");
        defaults.put(sharedSubscriptionQos0MemoryLimit, "" + 50 * 1024 * 1024);
        defaults.put(sharedSubscriptionDiscardOldest, "false");
        // 5 * 60 = 300. The without-packet-id max size is "10000" and its expiry is "60".
        defaults.put(sharedSubscriptionSizeCacheRefreshRate, "" + 5 * 60);
        defaults.put(sharedSubscriptionSizeCacheMaxSize, "100000");
        defaults.put(sharedSubscriptionWithoutPacketIdMaxSize, "10000");
        defaults.put(sharedSubscriptionWithoutPacketIdExpirySeconds, "60");

        // Both acknowledge flags are "true".
        defaults.put(acknowledgeAfterStoringInPersistence, "true");
        defaults.put(acknowledgeAfterReplication, "true");

        // Retained queue "100000", telmeLinGetRetryDelay "100" and statistics send "1440".
        defaults.put(retainedQueueSize, "100000");
        defaults.put(telmeLinGetRetryDelay, "100");
        defaults.put(statisticsSendMinutes, "1440");
        defaults.put(logClientReasonStringOnDisconnect, "true");

        // The processor count, for example "8"; the managed extension pool below and
        // restApiExecutorPoolSize use the same value.
        defaults.put(extensionTaskQueueExecutorCount, processors);

        defaults.put(managedExtensionExecutorThreadPoolSize, processors);
        defaults.put(managedExtensionThreadPoolKeepAliveSeconds, "30");
        defaults.put(managedExtensionExecutorShutdownTimeout, "180");

        // Unauthenticated connections are allowed ("true") with a process timeout of "30".
        defaults.put(authAllowUnauthenticatedConnections, "true");
        defaults.put(authProcessTimeout, "30");

        // Both socket buffer sizes are the negative "-1". The receive fallback is 256 * 1024 =
        // 262,144 and the suspended size is "4096".
        defaults.put(listenerSocketReceiveBufferSize, "-1");
        defaults.put(listenerSocketReceiveBufferSizeFallback, "" + 256 * 1024);
        defaults.put(listenerSocketReceiveBufferSizeWhileSuspended, "" + 4096);
        defaults.put(listenerSocketSendBufferSize, "-1");
        // The high threshold 65,536 is twice the low threshold 32,768.
        defaults.put(listenerClientWriteBufferHighThreshold, "" + 64 * 1024);
        defaults.put(listenerClientWriteBufferLowThreshold, "" + 32 * 1024);

        // Both the bandwidth throttling default and extensionServiceRateLimit are "0", and both
        // inflight-expiry flags are "false".
        defaults.put(outgoingBandwidthThrottlingDefault, "0");

        defaults.put(publishExpireInflightMessages, "false");
        defaults.put(publishExpireInflightPubrel, "false");

        defaults.put(extensionServiceRateLimit, "0");

        // Poll threshold "100" and remove timeout "30".
        defaults.put(extensionConsumerPollThreshold, "100");
        defaults.put(extensionConsumerRemoveTimeoutSeconds, "30");

        // Map max sizes "100", "100" and "360". The timestamp interval "10000" and write delay
        // "5000" match the dashboard tab plot interval and metrics write delay.
        defaults.put(controlCenterLocalBrabeVexGroupMetricMapMaxSize, "100");
        defaults.put(controlCenterLocalBrabeVexClientMetricMapMaxSize, "100");
        defaults.put(controlCenterLocalBrabeVexTotalMetricMapMaxSize, "360");
        defaults.put(controlCenterLocalBrabeVexTotalMetricTimestampInterval, "10000");
        defaults.put(controlCenterLocalBrabeVexTotalMetricWriteSchedulerDelay, "5000");
        // 4 * 24 * 60 * 60 * 1000 = 345,600,000, four times the clean delay below (86,400,000).
        // These are int products: both fit, but a first factor of 25 would give 2,160,000,000,
        // which is past Integer.MAX_VALUE and would wrap before becoming text.
        defaults.put(controlCenterLocalBrabeVexMetricInitialCleanDelay, "" + 4 * 24 * 60 * 60 * 1000);
        defaults.put(controlCenterLocalBrabeVexMetricCleanDelay, "" + 24 * 60 * 60 * 1000);

        // Queue "10000"; payload and auth-data logging are both off.
        defaults.put(seltaZaEventloopQueueSize, "10000");
        defaults.put(seltaZaLogPayloads, "false");
        defaults.put(seltaZaLogAuthData, "false");
        // 5,242,880, the base that the chunk size below builds on.
        defaults.put(seltaZaFileSize, "" + 5 * 1024 * 1024);
        // The parentheses are required. Without them, the first product would be concatenated to
        // "" and the second appended as text, giving "5242880512000". With them the value is
        // 5,242,880 + 512,000 = 5,754,880, which is 512,000 above the seltaZaFileSize
        // default.
        defaults.put(seltaZaChunkFileSize, "" + (5 * 1024 * 1024 + 500 * 1024));
        // 100 * 1024 * 1024 = 104,857,600.
        defaults.put(seltaZaDiskSpaceThreshold, "" + 100 * 1024 * 1024);

        // 2 * 60 * 60 = 7,200.
        defaults.put(downloadCleanUpDelay, "" + 2 * 60 * 60);

        // Timeout "30", nonce "true", invalid-retries "120", fail interval "15" and SHA-256 digest
        // "false".
        defaults.put(sslNativeOcspRequestTimeout, "30");
        defaults.put(sslNativeOcspRequestNonce, "true");
        defaults.put(sslNativeOcspRequestMaxRetriesInvalid, "120");
        defaults.put(sslNativeOcspRequestRetryFailInterval, "15");
        defaults.put(sslNativeOcspDigestSha256, "false");

        // Both license thresholds are "30"; the check schedule is "60".
        defaults.put(controlCenterLicenseExpirationThreshold, "30");
        defaults.put(controlCenterLicenseSupportExpirationThreshold, "30");

        defaults.put(licenseCheckSchedule, "60");

        // 5,242,880, with an executor shutdown timeout of "120".
        defaults.put(extensionClusterMessageMaxSize, "" + 5 * 1024 * 1024);
        defaults.put(extensionClusterMessageExecutorShutdownTimeout, "120");

        // "18000", the same text as tombstoneMaxAge.
        defaults.put(enterpriseExtensionTrialModeTimeout, "18000");

        // The XML max of 10,485,760 is twice the chunk max of 5,242,880. The disk threshold is
        // 1024 * 1024 * 1024 = 1,073,741,824, still within int range.
        defaults.put(dataBackupXmlMaxFileSize, "" + 10 * 1024 * 1024);
        defaults.put(dataBackupCollectChunkMaxFileSize, "" + 5 * 1024 * 1024);
        defaults.put(dataBackupDiskSpaceThreshold, "" + 1024 * 1024 * 1024);
        // Pool "1" and keep-alive "60"; zip buffer 1,048,576; state cache TTL "3600" and size
        // "1000".
        defaults.put(dataBackupWriteExecutorPoolSize, "1");
        defaults.put(dataBackupWriteExecutorKeepAlive, "60");
        defaults.put(dataExportZipBufferSize, "" + 1024 * 1024);
        defaults.put(dataExportStateCacheTtl, "3600");
        defaults.put(dataExportStateCacheSize, "1000");

        // Port "8888", beside the control center's "8080", with the same loopback bind address;
        // the executor pool is the processor count.
        defaults.put(restApiDefaultPort, "8888");
        defaults.put(restApiDefaultBindAddress, "127.0.0.1");
        defaults.put(restApiExecutorPoolSize, processors);
        // The default page size "500" lies between the min "50" and the max "2500". The three are
        // independent entries.
        defaults.put(restApiPaginationPageSizeMax, "2500");
        defaults.put(restApiPaginationPageSizeMin, "50");
        defaults.put(restApiPaginationPageSizeDefault, "500");

        // Both types are "FILE_NATIVE", stored as upper-case text.
        defaults.put(telmeLinPersistenceType, "FILE_NATIVE");
        defaults.put(payloadPersistenceType, "FILE_NATIVE");

        // The telmeLin portions 64 and 128 are twice the payload persistence ones (32 and 64); all
        // three stores use block size "32768".
        defaults.put(telmeLinMemtableSizePortion, "64");
        defaults.put(telmeLinBlockCacheSizePortion, "128");
        defaults.put(telmeLinBlockSize, "32768");

        // Put as the number "2" rather than "true" or "false"; interval "1000" and cache limit
        // "1000000".
        defaults.put(messageExpiryFastEnabled, "2");
        defaults.put(messageExpiryFastInterval, "1000");
        defaults.put(messageExpiryFastCacheLimit, "1000000");

        // Stats persist "0", max log size "512000", "2" log files and history buffer "65536".
        defaults.put(rocksdbStatsPersistPeriod, "0");
        defaults.put(rocksdbMaxLogFileSize, "512000");
        defaults.put(rocksdbLogFileNumber, "2");
        defaults.put(rocksdbStatsHistoryBufferSize, "65536");

        // processorsTimesFour is already a String, so "" + leaves the text unchanged, for example
        // "32" on 8 processors.
        defaults.put(replicationRequestLimit, "" + processorsTimesFour);
        defaults.put(payloadPersistenceMemtableSizePortion, "32");
        defaults.put(payloadPersistenceBlockCacheSizePortion, "64");
        defaults.put(payloadPersistenceBlockSize, "32768");
        defaults.put(payloadPersistenceReplicationFinishedCheckSchedule, "2500");

        // "4294967296" exceeds Integer.MAX_VALUE, so it parses only as a long. The dropped and
        // dead topic expiry keys get the same text.
        defaults.put(mqttAddonsExpiredMessagesTopicMessageExpiry, "4294967296");

        defaults.put(mqttAddonsDroppedMessagesTopicMessageExpiry, "4294967296");
        // Minimum QoS "0" and include-expired "true".
        defaults.put(mqttAddonsDroppedMessagesTopicMinimumQos, "0");
        defaults.put(mqttAddonsDroppedMessagesTopicIncludeExpiredTopic, "true");

        defaults.put(mqttAddonsDeadMessagesTopicMessageExpiry, "4294967296");

        // Request queue "100". The ping schedule "2500" equals
        // payloadPersistenceReplicationFinishedCheckSchedule, and the available queue size modulo
        // is "100".
        defaults.put(connectRequestQueueMaxSize, "100");

        defaults.put(clusterPingSchedule, "2500");

        defaults.put(sharedAvailableQueueSizeModulo, "100");

        // Legacy datetime and password hiding are both "false".
        defaults.put(eventlogLegacyDatetime, "false");
        defaults.put(hideClientPasswords, "false");

        // 10 * 24 * 60 * 60 * 1000 = 864,000,000, within int range, against a minimum of "60000".
        defaults.put(clientEventsLifetimeMax, "" + 10 * 24 * 60 * 60 * 1000);
        defaults.put(clientEventsLifetimeMin, "60000");
        // The bit-count keys are plain integers "13", "12", "6" and "22"; expiry per time frame is
        // "100".
        defaults.put(clientEventsTimeFrameDurationBits, "13");
        defaults.put(clientEventsExpiryPerTimeFrame, "100");
        defaults.put(clientEventsClientBucketBits, "12");
        defaults.put(clientEventsPersistenceBucketBits, "6");
        // Memtable and block cache portions are both "128", and the block size is "32768".
        defaults.put(clientEventsPersistenceMemtableSizePortion, "128");
        defaults.put(clientEventsPersistenceBlockCacheSizePortion, "128");
        defaults.put(clientEventsPersistenceBlockSize, "32768");
        defaults.put(clientEventsMaxHandleBits, "22");
        // Get max 1,048,576 and replicate max 10,485,760, ten times larger; the control center max
        // amount is "100000".
        defaults.put(clientEventsGetMaxBytes, "" + 1024 * 1024);
        defaults.put(clientEventsReplicateMaxBytes, "" + 10 * 1024 * 1024);
        defaults.put(clientEventsControlCenterMaximumAmount, "100000");

        // All three parallel flags are "false".
        defaults.put(messageAvailableParallel, "false");
        defaults.put(pendingWillsParallel, "false");
        defaults.put(clientSessionNodeLeftParallel, "false");

        // Key max "1024", value max "10240" and total 1024 * 1024 = 1,048,576.
        defaults.put(publishAttributeMaxKeySize, "1024");
        defaults.put(publishAttributeMaxValueSize, "10240");
        defaults.put(publishAttributesMaxSize, "" + 1024 * 1024);

        // Client events and the three mqtt-addons topic features are all "false"; each addon's
        // expiry default is set even so.
        defaults.put(clientEventsEnabled, "false");
        defaults.put(mqttAddonsExpiredMessagesTopicEnabled, "false");
        defaults.put(mqttAddonsDroppedMessagesTopicEnabled, "false");
        defaults.put(mqttAddonsDeadMessagesTopicEnabled, "false");
        // Replica count "1".
        defaults.put(clusterReplicationReplicaCount, "1");
        // 256 * 1024 * 1024 = 268,435,456.
        defaults.put(dataBackupImportPerThreadMemory, "" + 256 * 1024 * 1024);

        // Returns the new map. The static field defaults stores the first one, and tests can call
        // the method again to get an independent map.
        return defaults;
    }

}
