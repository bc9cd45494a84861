/*
 * Builds the lookup table that pairs each cluster message class with the request handler that
 * serves it. The constructor only stores the injected javax.inject Providers, so no handler is
 * requested until createProviderMap calls get() on them. That method fills a new
 * ConcurrentHashMap, keyed by the message Class object with the handler instance as the value, and
 * returns it. Every call builds a separate map and calls get() again on every stored provider, so
 * whether handlers are shared between calls depends on how the injector scopes each handler type.
 * Several message and handler classes share simple names across packages, which is why some keys
 * and field types are written fully qualified.
 */
package app.executors2;

import app.request.handlers.ClientTakeoverHandler;
import app.request.handlers.ForcedDisconnectHandler;
import app.request.handlers.MissingSessionHandler;
import app.request.handlers.OfflineClientInfoHandler;
import app.request.handlers.OnlineClientInfoHandler;
import app.request.handlers.SessionsExistHandler;
import app.request.handlers.ClientSessionGetRequestHandler;
import app.request.handlers.ClientSessionRemoveHandler;
import app.request.handlers.ClientDisconnectedHandler;
import app.request.handlers.ClientSessionRemoveAllHandler;
import app.request.handlers.ClientDetailsGetLocalHandler;
import app.request.handlers.ClientDetailsGetHandler;
import app.request.handlers.ClientSessionSetTtlHandler;
import app.request.handlers.ClientSessionBatchHandler;
import app.request.handlers.CheckConnectedClientsHandler;
import app.request.handlers.CheckConnectedClientsWrapperHandler;
import app.request.handlers.ClientSessionGetHandler;
import app.request.handlers.ClientSessionBatchedGetHandler;
import app.request.handlers.ClientSessionPutAllHandler;
import app.request.handlers.ClientSessionReplicationHandler;
import app.request.handlers.ClientSessionCreateHandler;

import app.handler.QueueRemovePublishForwarder;
import app.handler.QueueRemoveReplicationForwarder;
import app.handler.SharedPublishAvailableReceiver;
import app.handler.PublishAvailableRequestHandler;
import app.handler.SessionQueryHandler;
import app.handler.TransformingRequestForwarder;
import app.handler.SubscriptionRemoveHandler;
import app.handler.SessionUpdateHandler;
import app.handler.SessionCreateHandler;
import app.handler.UnsubscribeHandler;
import app.handler.QueryHandler;
import app.handler.ClientQueuePutAllReceiver;
import app.handler.ResultTransformingForwarder;
import app.handler.DisconnectHandler;
import app.handler.QueueSharedRemoveForwarder;
import app.handler.QueueMessageHandler;
import app.handler.RetainedPublishHandler;
import app.handler.PublishRequestHandler;
import app.handler.PublishListRequestHandler;
import app.handler.SharedPublishListHandler;
import app.handler.SharedSizeCollectReceiver;
import app.handler.SharedPublishHandler;
import app.handler.SharedQueueAddReplicationForwarder;
import app.handler.QueueSharedRemoveReplicationForwarder;
import app.handler.QueueRemovePublishBatchedForwarder;

import handler.ClientMessagesRequestHandler;
import handler.InflightMessagesRequestHandler;
import handler.ClientQueuePutAllRequestHandler;
import handler.ClientQueuePutAllV2RequestHandler;
import handler.SharedSubscriptionRequestHandler;
import handler.ClientQueuePutAllV3RequestHandler;
import handler.SessionRequestHandler;
import handler.SubscriptionRequestHandler;
import handler.ClientQueuePutAllV4RequestHandler;
import handler.TelmeLinRequestHandler;
import handler.PublishFutureRequestHandler;
import handler.RetainedMessagesRequestHandler;

import topictree.TopicTreeAddHandler;
import topictree.TopicTreeSingleAddHandler;
import topictree.ReplicateAddHandler;
import topictree.ReplicateRemoveHandler;
import topictree.TopicTreeGetHandler;
import topictree.ReplicateSegmentsHandler;
import topictree.TopicTreeBatchedRemoveHandler;
import topictree.ReplicateBatchedRemoveHandler;
import topictree.TopicTreeBatchedAddHandler;
import topictree.ReplicateBatchedAddHandler;
import topictree.TopicTreeBatchGetHandler;
import topictree.SubscriptionFetcher;
import topictree.TopicTreeSubscriberQueryHandler;
import topictree.TopicTreeGetSubscriberFilterHandler;
import topictree.TopicTreeGetSubscriberTopicHandler;
import topictree.ReplicateFullTreeHandler;
import topictree3.TopicTreeGetRequestHandler;

import app.session.replication.SessionBatchPutAllHandler;
import app.session.replication.SessionReplicationV2Handler;
import app.session.replication.SessionRemoveHandler;
import app.session.replication.SessionPutHandler;
import app.session.replication.SessionGetHandler;
import app.session.replication.SessionBatchPutHandler;
import app.session.replication.SessionReplicationHandler;

import app.dashboard.MetricGetHandler;
import app.dashboard.AttentionLogGetHandler;

import clientsession.SubscriptionGetHandler;
import clientsession.SubscriptionAddHandler;
import clientsession.SessionSubscriptionRemoveHandler;
import clientsession.ReplicatedSubscriptionAddHandler;
import clientsession.SessionSubscriptionReplicateRemoveHandler;
import clientsession.ReplicateRemoveAllSessionSubscriptionHandler;
import clientsession.SessionSubscriptionReplicateAllHandler;
import clientsession.BatchedSubscriptionAddHandler;
import clientsession.BatchedReplicatedSubscriptionAddHandler;
import clientsession.BatchedSubscriptionRemoveHandler;
import clientsession.BatchedReplicatedSubscriptionRemoveHandler;
import clientsession.SubscriptionFilterHandler;
import clientsession.InvalidateSharedSubscriptionCacheHandler;
import clientsession.SubscriptionSetProvider;
import clientsession.SharedSubscriptionInfoBucketHandler;

import app.talnemex.TalneMexHandler;
import app.talnemex.PublishBatchHandler;
import publishview.handlers.ClusterPublishViewHandler;
import publishview.handlers.BatchedPublishViewHandler;

import attribute.replication.handlers.ByteArrayRequestHandler;
import attribute.replication.handlers.AttributeSetRequestHandler;
import attribute.replication.handlers.AttributeSetExtendedRequestHandler;
import attribute.replication.handlers.AttributeReplicationBatchedRequestHandler;
import attribute.replication.handlers.ByteArrayGetRequestHandler;
import attribute.replication.handlers.AttributeStoreVoidRequestHandler;
import attribute.replication.handlers.AttributeStoreRequestHandler;
import attribute.replication.handlers.AttributeGetRequestHandler;

import recording.RecordingRequestHandler;

import trace.RecordRequestHandler;
import trace.CleanUpChunkRequestHandler;
import trace.ChunkRequestHandler;
import trace.RecordStopRequestHandler;
import trace.FileListRequestHandler;

import license2.LicenseNodesHandler;
import license2.LicenseCheckHandler;
import license2.LicenseInfoRequestHandler;

import log.LogRequestHandler;

import privirel.GetBrabeVexMetricsHandler;
import privirel.MapGetBrabeVexMetricsHandler;
import privirel.ClearBrabeVexMetricsHandler;

import app.admin.RequestForwardingHandler;

import app.messageflow.SubscriptionsGetHandler;
import app.messageflow.MessageFlowPutAllHandler;

import app.backup.BackupTriggerFutureHandler;
import app.backup.BackupCancelHandler;
import app.backup.BackupFileChunkHandler;
import app.backup.BackupDeleteHandler;
import app.backup.BackupInfoListHandler;
import app.backup.BackupInfoSetHandler;
import app.backup.BackupTriggerHandler;

import backup.NodeBackupTriggerHandler;
import backup.DataBackupTriggerHandler;
import backup.DataImportStartHandler;

import retained.RetainedAddHandler;
import retained.RetainedReplicateAddHandler;
import retained.RetainedPutAllReplicationHandler;
import retained.RetainedPutAllHandler;

import cluster2.NodeStateTransitionHandler;
import cluster2.StateNotificationHandler;
import cluster2.ReplicationFinishedRequestHandler;
import cluster2.ClusterContextHandler;
import cluster2.ClusterVersionRequestHandler;
import cluster2.ClusterStatesHandler;
import cluster2.NodeInViewHandler;
import cluster2.NodeStatusHandler;
import cluster2.JoinRequestHandler;

import app.replication.PayloadPutAllHandler;

import app.clientevents.ClientEventsAddRequestHandler;
import app.clientevents.ClientEventsGetHandler;
import app.clientevents.ClientEventsRemoveHandler;
import app.clientevents.ClientEventsAddRequest;
import app.clientevents.ClientEventsGetRequest;
import app.clientevents.ReplicaData;

import retainedhandlers.TelmeLinGetHandler;
import retainedhandlers.TelmeLinAddHandler;
import retainedhandlers.TelmeLinRemoveHandler;
import retainedhandlers.TelmeLinReplicateAddHandler;
import retainedhandlers.TelmeLinReplicateRemoveHandler;
import retainedhandlers.TelmeLinPutAllHandler;
import retainedhandlers.TelmeLinClearHandler;
import retainedhandlers.AllRetainedMessagesChunkHandler;
import retainedhandlers.TelmeLinInformationBucketHandler;
import retainedhandlers.TelmeLinDetailHandler;

import handler.RequestHandler;

import telmelin.TelmeLinGetRequest;
import telmelin.TelmeLinAddRequest;
import telmelin.TelmeLinRemoveRequest;
import telmelin.TelmeLinReplicateAddRequest;
import telmelin.TelmeLinReplicateRemoveRequest;
import telmelin.TelmeLinPutAllRequest;
import telmelin.TelmeLinClearRequest;
import telmelin.AllRetainedMessagesChunkRequest;
import telmelin.TelmeLinInformationBucketRequest;
import telmelin.TelmeLinDetailRequest;

import zalsafen.TelmeLinAddRequest44;
import zalsafen.TelmeLinBase;
import zalsafen.TelmeLinReplicateAddRequest44;
import zalsafen.TelmeLinReplicateBase;
import zalsafen.TelmeLinPutAllRequest44;

import cluster3.ClusterStateRequest;
import cluster3.ClusterStateNotification;
import cluster3.ReplicationFinishedRequest;
import cluster3.ClusterContextRequest;
import cluster3.NodeInformationRequest;
import cluster3.ClusterAllStatesRequest;
import cluster3.IsNodeConnectedRequest;
import cluster3.LeaveReplicationInProgressRequest;
import cluster3.AllowJoinRequest;

import app.topictree.TopicTreeAddRequest;
import app.topictree.TopicTreeRemoveRequest;
import app.topictree.TopicTreeReplicateAddRequest;
import app.topictree.TopicTreeReplicateRemoveRequest;
import app.topictree.TopicTreeGetRequest;
import app.topictree.TopicTreeReplicateSegmentRequest;
import app.topictree.TopicTreeBatchedRemoveRequest;
import app.topictree.TopicTreeReplicateBatchedRemoveRequest;
import app.topictree.TopicTreeBatchedAddRequest;
import app.topictree.TopicTreeReplicateBatchedAddRequest;
import app.topictree.RestoreTopicTreeRequest;
import app.topictree.TopicTreeSharedSubscriberRequest;
import app.topictree.TopicTreeGetSubscriberRequest;
import app.topictree.TopicTreeGetSubscriberFilterRequest;
import app.topictree.TopicTreeGetSubscriberTopicRequest;
import app.topictree.TopicTreeReplicateAllRequest;

import session.request.ClientSessionGetRequest;
import session.request.ClientConnectedBasicRequest;
import session.request.ClientDisconnectedRequest;
import session.request.ClientSessionPutAllRequest44;
import session.request.ClientSessionReplicationRequest44;
import session.request.ClientSessionForcePutRequest;
import session.request.ClientTakeoverRequest;
import session.request.ForceClientDisconnectRequest;
import session.request.OfflineClientInformationRequest;
import session.request.MissingSessionsRequest;
import session.request.OnlineClientInformationRequest;
import session.request.SessionsExistRequest;
import session.request.ClientSessionSetTTLRequest;
import session.request.AllClientSessionsChunkRequest;
import session.request.CheckConnectedClientsAtNodeRequest;
import session.request.CheckConnectedClientsRequest;
import session.request.ClientConnectedRequest;
import session.request.ClientConnectedRequest44;
import session.request.ClientConnectionGetRequest;
import session.request.ClientSessionGetDetailRequest;
import session.request.ClientSessionBatchedRequest;
import session.request.ClientSessionReplicationRequest;
import session.request.ClientSessionPutAllRequest;

import replication.clientsession.ClientSessionForcePutRequestV44;
import replication.clientsession.ClientSessionForcePutRequestV43;
import replication.clientsession.ClientSessionGetRequestV43;
import replication.clientsession.ClientSessionPutAllRequestV43;
import replication.clientsession.ClientSessionReplicationRequestV43;

import subscription.AllSubscribersRequest;
import subscription.ClientSessionSharedSubscriptionGetRequest;
import subscription.ClientSessionSubscriptionAddReplicationRequest;
import subscription.ClientSessionSubscriptionAddRequest;
import subscription.ClientSessionSubscriptionBatchedAddReplicationRequest;
import subscription.ClientSessionSubscriptionBatchedAddRequest;
import subscription.ClientSessionSubscriptionBatchedRemoveReplicationRequest;
import subscription.ClientSessionSubscriptionBatchedRemoveRequest;
import subscription.ClientSessionSubscriptionGetRequest;
import subscription.ClientSessionSubscriptionRemoveAllReplicationRequest;
import subscription.ClientSessionSubscriptionRemoveReplicationRequest;
import subscription.ClientSessionSubscriptionRemoveRequest;
import subscription.ClientSessionSubscriptionReplicateAllRequest;
import subscription.InvalidateSharedSubscriptionCacheRequest;
import subscription.SharedSubscriptionInformationBucketRequest;

import publish.TalneMexRequest;
import publish.BatchedPublishRequest;
import publishview.TalneMexRequestView;
import publishview.BatchedPublishRequestView;

import replication.queue.PublishAvailableRequest;
import replication.queue.QueueRemoveRequest;
import replication.queue.QueuePubrelRequest;
import replication.queue.QueuePubrelReplicationRequest;
import replication.queue.QueueClearReplicationRequest;
import replication.queue.QueueInFlightMarkerRemoveRequest;
import replication.queue.QueueRemoveReplicationRequest;
import replication.queue.SharedMessagesRequest;
import replication.queue.SharedPublishAvailableRequest;
import replication.queue.SharedQueueAddReplicationRequest;
import replication.queue.SharedSizeCollectRequest;
import replication.queue.InflightMessagesRequest;
import replication.queue.NewMessagesRequest;
import replication.queue.QueueAddRequest;
import replication.queue.QueueAddReplicationRequest;
import replication.queue.QueueBatchedAddRequest;
import replication.queue.QueueBatchedAddReplicationRequest;
import replication.queue.QueueReadNewReplicationRequest;
import replication.queue.QueueRemoveAllQos0MessageReplicationRequest;
import replication.queue.QueueRemoveInFlightMarkerReplicationRequest;
import replication.queue.QueueRemovePublishBatchedReplicationRequest;
import replication.queue.QueueRemovePublishReplicationRequest;
import replication.queue.QueueReplicateAllRequest;
import replication.queue.QueueSharedRemoveReplicationRequest;
import replication.queue.QueueSharedRemoveRequest;

import replication.wrapper.SharedMessagesRequestV2Wrapper;
import replication.wrapper.SharedIntArrayRequestWrapper;
import replication.wrapper.VersionedQueueAddReplicationRequest;
import replication.wrapper.QueueAddReplicationRequestWrapper;
import replication.wrapper.SharedPublishAvailableRequestWrapper;
import replication.wrapper.SharedQueueReplicationRequestWrapper;
import replication.wrapper.SharedSubscriptionListRequestWrapper;
import replication.wrapper.QueueReplicateAllRequest40;
import replication.wrapper.QueueReplicateAllRequest41;
import replication.wrapper.QueueReplicateAllRequest42;
import replication.wrapper.SharedMessagesRequestWrapper;
import replication.wrapper.SharedQueueAddReplicationRequestWrapper;

import dashboard.DashboardAttentionLogGetRequest;
import dashboard.DashboardMetricGetRequest;

import dalsarel.ExtensionMessageSendRequest;

import ixvenia.IxveNiaPollAllRequest;
import ixvenia.IxveNiaPutRequest;
import ixvenia.IxveNiaReplicateAllRequest;

import license3.JoinLicenseCheckRequest;
import license3.LicenseCheckRequest;
import license3.LicenseInformationRequest;

import ixtador.IxtaDorPutAllRequest;

import request.ClusterMessage;
import request.LogRequest;

import brabevex.BrabeVexMetricClearRequest;
import brabevex.BrabeVexMetricGetRequest;
import brabevex.BrabeVexMetricMapsGetRequest;

import attribute.AttributeDeleteRequest;
import attribute.AttributeReplicateDeleteRequest;
import attribute.AttributeReplicateStoreRequest;
import attribute.AttributeRetrieveRequest;
import attribute.AttributeReplicationBatchedRequest;
import attribute.AttributeStoreRequest;
import attribute.AttributeStoreIfNewerRequest;
import attribute.AttributeRetrieveAttributeRequest;

import dataexport.DataExportCancelRequest;
import dataexport.DataExportDeleteRequest;
import dataexport.DataExportFinishedRequest;
import dataexport.DataExportListInfoRequest;
import dataexport.DataExportListRequest;
import dataexport.DataExportTriggerRequest;
import dataexport.DataImportFinishedRequest;
import dataexport.DataImportStartRequest;
import dataexport.DataImportTriggerRequest;
import dataexport.FileChunkRequest;

import seltaza.SeltaZaBroadcastRequest;
import seltaza.SeltaZaChunkCleanUpRequest;
import seltaza.SeltaZaChunkGetRequest;
import seltaza.SeltaZaDeleteRequest;
import seltaza.SeltaZaListFilesRequest;

import app.supervision.SupervisionBroadcastRequest;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The only state is the final provider fields set once in the constructor, and nothing changes
 * them afterwards, so createProviderMap can be called any number of times and each call yields an
 * independent map.
 */
@LazySingleton
public class ProviderRegistry {

    /**
     * Source of the handler stored under telmelin.TelmeLinGetRequest. It is held as a Provider, so
     * the retainedhandlers handler is not requested until createProviderMap runs.
     */
    private final @NotNull Provider<TelmeLinGetHandler> telmeLinGetHandlerProvider;
    /**
     * Feeds the entry for telmelin.TelmeLinAddRequest. That is a different key from
     * zalsafen.TelmeLinAddRequest44, even though the names are close.
     */
    private final @NotNull Provider<TelmeLinAddHandler> telmeLinAddHandlerProvider;
    /**
     * One of the two providers read twice per map build. Its handler goes under TelmeLinBase and
     * under TelmeLinAddRequest44, both from zalsafen.
     */
    private final @NotNull Provider<RetainedAddHandler> retainedAddHandlerProvider;
    /**
     * Feeds the telmelin.TelmeLinRemoveRequest entry.
     */
    private final @NotNull Provider<TelmeLinRemoveHandler> telmeLinRemoveHandlerProvider;
    /**
     * Feeds telmelin.TelmeLinReplicateAddRequest only. The zalsafen replicate classes go to
     * retainedReplicateAddHandlerProvider instead.
     */
    private final @NotNull Provider<TelmeLinReplicateAddHandler> telmeLinReplicateAddHandlerProvider;
    /**
     * The other provider read twice per map build. Its handler is stored under
     * TelmeLinReplicateBase and under TelmeLinReplicateAddRequest44 from zalsafen.
     */
    private final @NotNull Provider<RetainedReplicateAddHandler> retainedReplicateAddHandlerProvider;
    /**
     * Feeds the telmelin.TelmeLinReplicateRemoveRequest entry.
     */
    private final @NotNull Provider<TelmeLinReplicateRemoveHandler> telmeLinReplicateRemoveHandlerProvider;
    /**
     * Feeds the key telmelin.TelmeLinPutAllRequest, the imported class of that simple name.
     */
    private final @NotNull Provider<TelmeLinPutAllHandler> telmeLinPutAllHandlerProvider;
    /**
     * Feeds the key zalsafen.TelmeLinPutAllRequest, which is written fully qualified in
     * createProviderMap.
     */
    private final @NotNull Provider<RetainedPutAllReplicationHandler> retainedPutAllReplicationHandlerProvider;
    /**
     * Feeds zalsafen.TelmeLinPutAllRequest44. This is a third put-all key next to the telmelin and
     * zalsafen TelmeLinPutAllRequest classes.
     */
    private final @NotNull Provider<RetainedPutAllHandler> retainedPutAllHandlerProvider;
    /**
     * Feeds the telmelin.TelmeLinClearRequest entry.
     */
    private final @NotNull Provider<TelmeLinClearHandler> telmeLinClearHandlerProvider;
    /**
     * Feeds telmelin.AllRetainedMessagesChunkRequest.
     */
    private final @NotNull Provider<AllRetainedMessagesChunkHandler> allRetainedMessagesChunkHandlerProvider;
    /**
     * Handlers from cluster2 serve message classes from cluster3. This one is stored under
     * ClusterStateRequest.
     */
    private final @NotNull Provider<NodeStateTransitionHandler> nodeStateTransitionHandlerProvider;
    /**
     * Stored under cluster3.ClusterStateNotification.
     */
    private final @NotNull Provider<StateNotificationHandler> stateNotificationHandlerProvider;
    /**
     * Stored under cluster3.ReplicationFinishedRequest.
     */
    private final @NotNull Provider<ReplicationFinishedRequestHandler> replicationFinishedRequestHandlerProvider;
    /**
     * Stored under cluster3.ClusterContextRequest.
     */
    private final @NotNull Provider<ClusterContextHandler> clusterContextHandlerProvider;
    /**
     * Stored under cluster3.NodeInformationRequest, the only key this provider feeds.
     */
    private final @NotNull Provider<ClusterVersionRequestHandler> clusterVersionRequestHandlerProvider;
    /**
     * Stored under cluster3.ClusterAllStatesRequest.
     */
    private final @NotNull Provider<ClusterStatesHandler> clusterStatesHandlerProvider;
    /**
     * Stored under cluster3.IsNodeConnectedRequest.
     */
    private final @NotNull Provider<NodeInViewHandler> nodeInViewHandlerProvider;
    /**
     * Stored under cluster3.LeaveReplicationInProgressRequest.
     */
    private final @NotNull Provider<NodeStatusHandler> nodeStatusHandlerProvider;
    /**
     * Stored under cluster3.AllowJoinRequest.
     */
    private final @NotNull Provider<JoinRequestHandler> joinRequestHandlerProvider;
    /**
     * Stored under app.topictree.TopicTreeAddRequest. The batched add has its own provider,
     * topicTreeBatchedAddHandlerProvider.
     */
    private final @NotNull Provider<TopicTreeAddHandler> topicTreeAddHandlerProvider;
    /**
     * Its handler is stored under app.topictree.TopicTreeRemoveRequest. No add request is mapped
     * to it.
     */
    private final @NotNull Provider<TopicTreeSingleAddHandler> topicTreeSingleAddHandlerProvider;
    /**
     * Stored under app.topictree.TopicTreeReplicateAddRequest.
     */
    private final @NotNull Provider<ReplicateAddHandler> replicateAddHandlerProvider;
    /**
     * Stored under app.topictree.TopicTreeReplicateRemoveRequest.
     */
    private final @NotNull Provider<ReplicateRemoveHandler> replicateRemoveHandlerProvider;
    /**
     * Serves app.topictree.TopicTreeGetRequest. The topictree2 class of the same simple name goes
     * to topicTreeGetRequestHandlerProvider instead.
     */
    private final @NotNull Provider<TopicTreeGetHandler> topicTreeGetHandlerProvider;
    /**
     * Holds a topictree3 handler type and feeds the topictree2.TopicTreeGetRequest key.
     */
    private final @NotNull Provider<TopicTreeGetRequestHandler> topicTreeGetRequestHandlerProvider;
    /**
     * Stored under app.topictree.TopicTreeReplicateSegmentRequest.
     */
    private final @NotNull Provider<ReplicateSegmentsHandler> replicateSegmentsHandlerProvider;
    private final @NotNull Provider<TopicTreeBatchedRemoveHandler> topicTreeBatchedRemoveHandlerProvider;
    private final @NotNull Provider<ReplicateBatchedRemoveHandler> replicateBatchedRemoveHandlerProvider;
    private final @NotNull Provider<TopicTreeBatchedAddHandler> topicTreeBatchedAddHandlerProvider;
    private final @NotNull Provider<ReplicateBatchedAddHandler> replicateBatchedAddHandlerProvider;
    /**
     * Stored under app.topictree.RestoreTopicTreeRequest.
     */
    private final @NotNull Provider<TopicTreeBatchGetHandler> topicTreeBatchGetHandlerProvider;
    /**
     * A topictree class whose instance is stored as the handler for
     * TopicTreeSharedSubscriberRequest.
     */
    private final @NotNull Provider<SubscriptionFetcher> subscriptionFetcherProvider;
    /**
     * Stored under app.topictree.TopicTreeGetSubscriberRequest.
     */
    private final @NotNull Provider<TopicTreeSubscriberQueryHandler> topicTreeSubscriberQueryHandlerProvider;
    /**
     * Stored under TopicTreeGetSubscriberFilterRequest.
     */
    private final @NotNull Provider<TopicTreeGetSubscriberFilterHandler> topicTreeGetSubscriberFilterHandlerProvider;
    /**
     * Stored under TopicTreeGetSubscriberTopicRequest.
     */
    private final @NotNull Provider<TopicTreeGetSubscriberTopicHandler> topicTreeGetSubscriberTopicHandlerProvider;
    /**
     * Stored under app.topictree.TopicTreeReplicateAllRequest.
     */
    private final @NotNull Provider<ReplicateFullTreeHandler> replicateFullTreeHandlerProvider;
    /**
     * Stored under session.request.ClientSessionGetRequest. The V43 get request goes to
     * sessionGetHandlerProvider instead.
     */
    private final @NotNull Provider<ClientSessionGetRequestHandler> clientSessionGetRequestHandlerProvider;
    /**
     * Stored under session.request.ClientConnectedBasicRequest.
     */
    private final @NotNull Provider<ClientSessionRemoveHandler> clientSessionRemoveHandlerProvider;
    /**
     * Stored under session.request.ClientDisconnectedRequest.
     */
    private final @NotNull Provider<ClientDisconnectedHandler> clientDisconnectedHandlerProvider;
    /**
     * Stored under session.request.ClientSessionPutAllRequest44.
     */
    private final @NotNull Provider<SessionBatchPutAllHandler> sessionBatchPutAllHandlerProvider;
    /**
     * Stored under session.request.ClientSessionReplicationRequest44.
     */
    private final @NotNull Provider<SessionReplicationV2Handler> sessionReplicationV2HandlerProvider;
    /**
     * Stored under session.request.ClientSessionForcePutRequest. Its constructor parameter is
     * second to last in the list, not in this field's position.
     */
    private final @NotNull Provider<ClientSessionRemoveAllHandler> clientSessionRemoveAllHandlerProvider;
    /**
     * Stored under replication.clientsession.ClientSessionForcePutRequestV44.
     */
    private final @NotNull Provider<SessionRemoveHandler> sessionRemoveHandlerProvider;
    private final @NotNull Provider<ClientTakeoverHandler> clientTakeoverHandlerProvider;
    private final @NotNull Provider<ForcedDisconnectHandler> forcedDisconnectHandlerProvider;
    private final @NotNull Provider<OfflineClientInfoHandler> offlineClientInfoHandlerProvider;
    private final @NotNull Provider<OnlineClientInfoHandler> onlineClientInfoHandlerProvider;
    private final @NotNull Provider<MissingSessionHandler> missingSessionHandlerProvider;
    private final @NotNull Provider<SessionsExistHandler> sessionsExistHandlerProvider;
    /**
     * Stored under replication.clientsession.ClientSessionForcePutRequestV43.
     */
    private final @NotNull Provider<SessionPutHandler> sessionPutHandlerProvider;
    /**
     * Stored under replication.clientsession.ClientSessionGetRequestV43.
     */
    private final @NotNull Provider<SessionGetHandler> sessionGetHandlerProvider;
    /**
     * Stored under replication.clientsession.ClientSessionPutAllRequestV43.
     */
    private final @NotNull Provider<SessionBatchPutHandler> sessionBatchPutHandlerProvider;
    /**
     * Stored under replication.clientsession.ClientSessionReplicationRequestV43.
     */
    private final @NotNull Provider<SessionReplicationHandler> sessionReplicationHandlerProvider;
    /**
     * Stored under session.request.ClientSessionGetDetailRequest.
     */
    private final @NotNull Provider<ClientDetailsGetLocalHandler> clientDetailsGetLocalHandlerProvider;
    /**
     * Stored under session.request.ClientConnectionGetRequest.
     */
    private final @NotNull Provider<ClientDetailsGetHandler> clientDetailsGetHandlerProvider;
    /**
     * Stored under dashboard.DashboardMetricGetRequest.
     */
    private final @NotNull Provider<MetricGetHandler> metricGetHandlerProvider;
    /**
     * Stored under dashboard.DashboardAttentionLogGetRequest.
     */
    private final @NotNull Provider<AttentionLogGetHandler> attentionLogGetHandlerProvider;
    /**
     * The clientsession subscription providers from here through subscriptionFilterHandlerProvider
     * each feed exactly one subscription-package key in createProviderMap.
     */
    private final @NotNull Provider<SubscriptionGetHandler> subscriptionGetHandlerProvider;
    private final @NotNull Provider<SubscriptionAddHandler> subscriptionAddHandlerProvider;
    private final @NotNull Provider<SessionSubscriptionRemoveHandler> sessionSubscriptionRemoveHandlerProvider;
    private final @NotNull Provider<ReplicatedSubscriptionAddHandler> replicatedSubscriptionAddHandlerProvider;
    private final @NotNull Provider<SessionSubscriptionReplicateRemoveHandler> sessionSubscriptionReplicateRemoveHandlerProvider;
    private final @NotNull Provider<ReplicateRemoveAllSessionSubscriptionHandler> replicateRemoveAllSessionSubscriptionHandlerProvider;
    private final @NotNull Provider<SessionSubscriptionReplicateAllHandler> sessionSubscriptionReplicateAllHandlerProvider;
    private final @NotNull Provider<BatchedSubscriptionAddHandler> batchedSubscriptionAddHandlerProvider;
    private final @NotNull Provider<BatchedReplicatedSubscriptionAddHandler> batchedReplicatedSubscriptionAddHandlerProvider;
    private final @NotNull Provider<BatchedSubscriptionRemoveHandler> batchedSubscriptionRemoveHandlerProvider;
    private final @NotNull Provider<BatchedReplicatedSubscriptionRemoveHandler> batchedReplicatedSubscriptionRemoveHandlerProvider;
    private final @NotNull Provider<SubscriptionFilterHandler> subscriptionFilterHandlerProvider;
    /**
     * Stored under publish.TalneMexRequest.
     */
    private final @NotNull Provider<TalneMexHandler> talneMexHandlerProvider;
    /**
     * Typed as the publishview.handlers ClusterPublishViewHandler and stored under
     * publishview.TalneMexRequestView.
     */
    private final @NotNull Provider<ClusterPublishViewHandler> talneMexViewHandlerProvider;
    /**
     * Stored under publish.BatchedPublishRequest.
     */
    private final @NotNull Provider<PublishBatchHandler> publishBatchHandlerProvider;
    /**
     * Stored under publishview.BatchedPublishRequestView.
     */
    private final @NotNull Provider<BatchedPublishViewHandler> batchedPublishViewHandlerProvider;
    /**
     * Typed as handler.PublishRequestHandler. It is fully qualified because the imported
     * PublishRequestHandler is the app.handler class held by publishRequestHandlerProvider. Its
     * handler is stored under VersionedQueueAddReplicationRequest.
     */
    private final @NotNull Provider<handler.PublishRequestHandler> versionedQueueAddReplicationHandlerProvider;
    /**
     * Stored under replication.queue.PublishAvailableRequest.
     */
    private final @NotNull Provider<PublishAvailableRequestHandler> publishAvailableRequestHandlerProvider;
    /**
     * Stored under replication.queue.NewMessagesRequest.
     */
    private final @NotNull Provider<SessionQueryHandler> sessionQueryHandlerProvider;
    /**
     * Stored under replication.wrapper.SharedIntArrayRequestWrapper.
     */
    private final @NotNull Provider<ClientMessagesRequestHandler> clientMessagesRequestHandlerProvider;
    /**
     * Stored under replication.queue.QueueRemoveRequest.
     */
    private final @NotNull Provider<TransformingRequestForwarder> transformingRequestForwarderProvider;
    /**
     * The app.handler SubscriptionRemoveHandler, stored under QueuePubrelRequest. The
     * app.messageflow class of the same name has its own field further down.
     */
    private final @NotNull Provider<SubscriptionRemoveHandler> subscriptionRemoveHandlerProvider;
    /**
     * Stored under QueueRemovePublishReplicationRequest.
     */
    private final @NotNull Provider<QueueRemovePublishForwarder> queueRemovePublishForwarderProvider;
    /**
     * Stored under QueuePubrelReplicationRequest.
     */
    private final @NotNull Provider<SessionUpdateHandler> sessionUpdateHandlerProvider;
    /**
     * Stored under QueueReadNewReplicationRequest.
     */
    private final @NotNull Provider<SessionCreateHandler> sessionCreateHandlerProvider;
    /**
     * Stored under QueueClearReplicationRequest.
     */
    private final @NotNull Provider<UnsubscribeHandler> unsubscribeHandlerProvider;
    /**
     * Stored under replication.queue.InflightMessagesRequest.
     */
    private final @NotNull Provider<QueryHandler> queryHandlerProvider;
    /**
     * Stored under SharedMessagesRequestV2Wrapper, not under InflightMessagesRequest.
     */
    private final @NotNull Provider<InflightMessagesRequestHandler> inflightMessagesRequestHandlerProvider;
    /**
     * Stored under replication.queue.QueueReplicateAllRequest.
     */
    private final @NotNull Provider<ClientQueuePutAllReceiver> clientQueuePutAllReceiverProvider;
    /**
     * Stored under replication.wrapper.QueueReplicateAllRequest, the fully qualified key.
     */
    private final @NotNull Provider<ClientQueuePutAllRequestHandler> clientQueuePutAllRequestHandlerProvider;
    /**
     * Stored under replication.queue.SharedPublishAvailableRequest.
     */
    private final @NotNull Provider<SharedPublishAvailableReceiver> sharedPublishAvailableReceiverProvider;
    /**
     * Stored under replication.queue.SharedMessagesRequest.
     */
    private final @NotNull Provider<ResultTransformingForwarder> resultTransformingForwarderProvider;
    /**
     * Stored under replication.wrapper.SharedMessagesRequestWrapper.
     */
    private final @NotNull Provider<RetainedMessagesRequestHandler> retainedMessagesRequestHandlerProvider;
    /**
     * Stored under QueueRemoveReplicationRequest.
     */
    private final @NotNull Provider<QueueRemoveReplicationForwarder> queueRemoveReplicationForwarderProvider;
    /**
     * Stored under QueueInFlightMarkerRemoveRequest.
     */
    private final @NotNull Provider<DisconnectHandler> disconnectHandlerProvider;
    /**
     * Stored under QueueSharedRemoveRequest.
     */
    private final @NotNull Provider<QueueSharedRemoveForwarder> queueSharedRemoveForwarderProvider;
    /**
     * Stored under QueueRemoveInFlightMarkerReplicationRequest.
     */
    private final @NotNull Provider<QueueMessageHandler> queueMessageHandlerProvider;
    /**
     * Stored under QueueRemoveAllQos0MessageReplicationRequest.
     */
    private final @NotNull Provider<RetainedPublishHandler> retainedPublishHandlerProvider;
    /**
     * Stored under QueueReplicateAllRequest40. The V3 and V4 providers follow the same pattern for
     * 41 and 42.
     */
    private final @NotNull Provider<ClientQueuePutAllV2RequestHandler> clientQueuePutAllV2RequestHandlerProvider;
    /**
     * The app.handler PublishRequestHandler, stored under QueueAddRequest.
     */
    private final @NotNull Provider<PublishRequestHandler> publishRequestHandlerProvider;
    /**
     * Stored under SharedPublishAvailableRequestWrapper.
     */
    private final @NotNull Provider<SharedSubscriptionRequestHandler> sharedSubscriptionRequestHandlerProvider;
    private final @NotNull Provider<ClientQueuePutAllV3RequestHandler> clientQueuePutAllV3RequestHandlerProvider;
    /**
     * Stored under SharedSubscriptionListRequestWrapper.
     */
    private final @NotNull Provider<SessionRequestHandler> sessionRequestHandlerProvider;
    /**
     * Stored under QueueBatchedAddRequest.
     */
    private final @NotNull Provider<PublishListRequestHandler> publishListRequestHandlerProvider;
    /**
     * Stored under SharedQueueReplicationRequestWrapper.
     */
    private final @NotNull Provider<SubscriptionRequestHandler> subscriptionRequestHandlerProvider;
    /**
     * Stored under QueueBatchedAddReplicationRequest.
     */
    private final @NotNull Provider<SharedPublishListHandler> sharedPublishListHandlerProvider;
    private final @NotNull Provider<ClientQueuePutAllV4RequestHandler> clientQueuePutAllV4RequestHandlerProvider;
    /**
     * Stored under replication.queue.SharedSizeCollectRequest.
     */
    private final @NotNull Provider<SharedSizeCollectReceiver> sharedSizeCollectReceiverProvider;
    /**
     * Stored under replication.queue.QueueAddReplicationRequest.
     */
    private final @NotNull Provider<SharedPublishHandler> sharedPublishHandlerProvider;
    /**
     * A handler-package type stored under QueueAddReplicationRequestWrapper.
     */
    private final @NotNull Provider<TelmeLinRequestHandler> telmeLinRequestHandlerProvider;
    /**
     * Stored under replication.queue.SharedQueueAddReplicationRequest.
     */
    private final @NotNull Provider<SharedQueueAddReplicationForwarder> sharedQueueAddReplicationForwarderProvider;
    /**
     * Stored under SharedQueueAddReplicationRequestWrapper. SharedQueueAddReplicationRequest goes
     * to sharedQueueAddReplicationForwarderProvider instead.
     */
    private final @NotNull Provider<PublishFutureRequestHandler> publishFutureRequestHandlerProvider;
    /**
     * Stored under QueueSharedRemoveReplicationRequest.
     */
    private final @NotNull Provider<QueueSharedRemoveReplicationForwarder> queueSharedRemoveReplicationForwarderProvider;
    /**
     * Stored under QueueRemovePublishBatchedReplicationRequest.
     */
    private final @NotNull Provider<QueueRemovePublishBatchedForwarder> queueRemovePublishBatchedForwarderProvider;
    /**
     * Stored under attribute.AttributeDeleteRequest.
     */
    private final @NotNull Provider<ByteArrayRequestHandler> byteArrayRequestHandlerProvider;
    /**
     * Stored under attribute.AttributeReplicateDeleteRequest.
     */
    private final @NotNull Provider<AttributeSetRequestHandler> attributeSetRequestHandlerProvider;
    /**
     * Stored under attribute.AttributeReplicateStoreRequest.
     */
    private final @NotNull Provider<AttributeSetExtendedRequestHandler> attributeSetExtendedRequestHandlerProvider;
    /**
     * Stored under attribute.AttributeReplicationBatchedRequest.
     */
    private final @NotNull Provider<AttributeReplicationBatchedRequestHandler> attributeReplicationBatchedRequestHandlerProvider;
    /**
     * Stored under attribute.AttributeRetrieveRequest.
     */
    private final @NotNull Provider<ByteArrayGetRequestHandler> byteArrayGetRequestHandlerProvider;
    /**
     * Stored under attribute.AttributeStoreRequest.
     */
    private final @NotNull Provider<AttributeStoreVoidRequestHandler> attributeStoreVoidRequestHandlerProvider;
    /**
     * Stored under attribute.AttributeStoreIfNewerRequest.
     */
    private final @NotNull Provider<AttributeStoreRequestHandler> attributeStoreRequestHandlerProvider;
    /**
     * Stored under attribute.AttributeRetrieveAttributeRequest.
     */
    private final @NotNull Provider<AttributeGetRequestHandler> attributeGetRequestHandlerProvider;
    /**
     * Stored under session.request.ClientSessionSetTTLRequest.
     */
    private final @NotNull Provider<ClientSessionSetTtlHandler> clientSessionSetTtlHandlerProvider;
    /**
     * Stored under app.supervision.SupervisionBroadcastRequest.
     */
    private final @NotNull Provider<RecordingRequestHandler> recordingRequestHandlerProvider;
    /**
     * Stored under subscription.InvalidateSharedSubscriptionCacheRequest.
     */
    private final @NotNull Provider<InvalidateSharedSubscriptionCacheHandler> invalidateSharedSubscriptionCacheHandlerProvider;
    /**
     * First of the trace handlers, all of which are stored under seltaza keys. This one takes
     * SeltaZaBroadcastRequest.
     */
    private final @NotNull Provider<RecordRequestHandler> recordRequestHandlerProvider;
    /**
     * Stored under SeltaZaChunkCleanUpRequest.
     */
    private final @NotNull Provider<CleanUpChunkRequestHandler> cleanUpChunkRequestHandlerProvider;
    /**
     * Stored under SeltaZaChunkGetRequest.
     */
    private final @NotNull Provider<ChunkRequestHandler> chunkRequestHandlerProvider;
    /**
     * Stored under SeltaZaDeleteRequest.
     */
    private final @NotNull Provider<RecordStopRequestHandler> recordStopRequestHandlerProvider;
    /**
     * Stored under SeltaZaListFilesRequest.
     */
    private final @NotNull Provider<FileListRequestHandler> fileListRequestHandlerProvider;
    /**
     * Stored under license3.LicenseCheckRequest. JoinLicenseCheckRequest goes to
     * licenseCheckHandlerProvider instead.
     */
    private final @NotNull Provider<LicenseNodesHandler> licenseNodesHandlerProvider;
    /**
     * Stored under license3.JoinLicenseCheckRequest.
     */
    private final @NotNull Provider<LicenseCheckHandler> licenseCheckHandlerProvider;
    /**
     * Stored under license3.LicenseInformationRequest.
     */
    private final @NotNull Provider<LicenseInfoRequestHandler> licenseInfoRequestHandlerProvider;
    /**
     * Stored under request.LogRequest.
     */
    private final @NotNull Provider<LogRequestHandler> logRequestHandlerProvider;
    /**
     * Stored under brabevex.BrabeVexMetricGetRequest.
     */
    private final @NotNull Provider<GetBrabeVexMetricsHandler> getBrabeVexMetricsHandlerProvider;
    /**
     * Stored under brabevex.BrabeVexMetricMapsGetRequest.
     */
    private final @NotNull Provider<MapGetBrabeVexMetricsHandler> mapGetBrabeVexMetricsHandlerProvider;
    /**
     * Stored under brabevex.BrabeVexMetricClearRequest.
     */
    private final @NotNull Provider<ClearBrabeVexMetricsHandler> clearBrabeVexMetricsHandlerProvider;
    /**
     * Stored under dalsarel.ExtensionMessageSendRequest.
     */
    private final @NotNull Provider<RequestForwardingHandler> requestForwardingHandlerProvider;
    /**
     * Fully qualified to the app.messageflow class because the imported SubscriptionRemoveHandler
     * is the app.handler one. This provider feeds IxveNiaPutRequest.
     */
    private final @NotNull Provider<app.messageflow.SubscriptionRemoveHandler> messageFlowSubscriptionRemoveHandlerProvider;
    /**
     * Stored under ixvenia.IxveNiaPollAllRequest.
     */
    private final @NotNull Provider<SubscriptionsGetHandler> subscriptionsGetHandlerProvider;
    /**
     * Stored under ixvenia.IxveNiaReplicateAllRequest.
     */
    private final @NotNull Provider<MessageFlowPutAllHandler> messageFlowPutAllHandlerProvider;
    /**
     * Stored under dataexport.DataExportTriggerRequest.
     */
    private final @NotNull Provider<BackupTriggerFutureHandler> backupTriggerFutureHandlerProvider;
    /**
     * Stored under dataexport.DataExportCancelRequest.
     */
    private final @NotNull Provider<BackupCancelHandler> backupCancelHandlerProvider;
    /**
     * Stored under dataexport.FileChunkRequest.
     */
    private final @NotNull Provider<BackupFileChunkHandler> backupFileChunkHandlerProvider;
    /**
     * Stored under dataexport.DataExportDeleteRequest.
     */
    private final @NotNull Provider<BackupDeleteHandler> backupDeleteHandlerProvider;
    /**
     * Stored under dataexport.DataExportListRequest.
     */
    private final @NotNull Provider<BackupInfoListHandler> backupInfoListHandlerProvider;
    /**
     * Stored under dataexport.DataExportListInfoRequest.
     */
    private final @NotNull Provider<BackupInfoSetHandler> backupInfoSetHandlerProvider;
    /**
     * Stored under dataexport.DataExportFinishedRequest.
     */
    private final @NotNull Provider<BackupTriggerHandler> backupTriggerHandlerProvider;
    /**
     * A Provider of a class that is itself named SubscriptionSetProvider. Its get() yields the
     * instance stored as the handler for AllSubscribersRequest.
     */
    private final @NotNull Provider<SubscriptionSetProvider> subscriptionSetProviderProvider;
    /**
     * Stored under session.request.AllClientSessionsChunkRequest.
     */
    private final @NotNull Provider<ClientSessionBatchHandler> clientSessionBatchHandlerProvider;
    /**
     * Stored under dataexport.DataImportTriggerRequest.
     */
    private final @NotNull Provider<NodeBackupTriggerHandler> nodeBackupTriggerHandlerProvider;
    /**
     * Stored under dataexport.DataImportFinishedRequest.
     */
    private final @NotNull Provider<DataBackupTriggerHandler> dataBackupTriggerHandlerProvider;
    /**
     * Stored under dataexport.DataImportStartRequest.
     */
    private final @NotNull Provider<DataImportStartHandler> dataImportStartHandlerProvider;
    /**
     * Stored under CheckConnectedClientsAtNodeRequest.
     */
    private final @NotNull Provider<CheckConnectedClientsHandler> checkConnectedClientsHandlerProvider;
    /**
     * Stored under CheckConnectedClientsRequest.
     */
    private final @NotNull Provider<CheckConnectedClientsWrapperHandler> checkConnectedClientsWrapperHandlerProvider;
    /**
     * Stored under telmelin.TelmeLinInformationBucketRequest.
     */
    private final @NotNull Provider<TelmeLinInformationBucketHandler> telmeLinInformationBucketHandlerProvider;
    /**
     * Stored under telmelin.TelmeLinDetailRequest.
     */
    private final @NotNull Provider<TelmeLinDetailHandler> telmeLinDetailHandlerProvider;
    /**
     * Stored under session.request.ClientConnectedRequest44.
     */
    private final @NotNull Provider<ClientSessionGetHandler> clientSessionGetHandlerProvider;
    /**
     * Stored under session.request.ClientSessionBatchedRequest.
     */
    private final @NotNull Provider<ClientSessionBatchedGetHandler> clientSessionBatchedGetHandlerProvider;
    /**
     * Stored under subscription.SharedSubscriptionInformationBucketRequest.
     */
    private final @NotNull Provider<SharedSubscriptionInfoBucketHandler> sharedSubscriptionInfoBucketHandlerProvider;
    /**
     * Stored under app.clientevents.ClientEventsAddRequest.
     */
    private final @NotNull Provider<ClientEventsAddRequestHandler> clientEventsAddRequestHandlerProvider;
    /**
     * Stored under app.clientevents.ClientEventsGetRequest.
     */
    private final @NotNull Provider<ClientEventsGetHandler> clientEventsGetHandlerProvider;
    /**
     * Stored under app.clientevents.ReplicaData.
     */
    private final @NotNull Provider<ClientEventsRemoveHandler> clientEventsRemoveHandlerProvider;
    /**
     * Stored under session.request.ClientSessionPutAllRequest.
     */
    private final @NotNull Provider<ClientSessionPutAllHandler> clientSessionPutAllHandlerProvider;
    /**
     * Stored under session.request.ClientSessionReplicationRequest.
     */
    private final @NotNull Provider<ClientSessionReplicationHandler> clientSessionReplicationHandlerProvider;
    /**
     * Stored under session.request.ClientConnectedRequest.
     */
    private final @NotNull Provider<ClientSessionCreateHandler> clientSessionCreateHandlerProvider;
    /**
     * Stored under ixtador.IxtaDorPutAllRequest. It is the last field, the last parameter and the
     * last entry put into the map.
     */
    private final @NotNull Provider<PayloadPutAllHandler> payloadPutAllHandlerProvider;

    /**
     * The injector resolves each Provider parameter by its type, so parameter order does not
     * matter there. A direct caller, though, must follow parameter order, which differs from field
     * order in places: clientSessionRemoveAllHandlerProvider is second to last, and
     * backupCancelHandlerProvider comes before backupTriggerFutureHandlerProvider. The body only
     * stores references and calls no get(), so building the registry does not itself request any
     * handler.
     */
    @Inject
    public ProviderRegistry(Provider<TelmeLinGetHandler> telmeLinGetHandlerProvider,
            Provider<TelmeLinAddHandler> telmeLinAddHandlerProvider,
            Provider<RetainedAddHandler> retainedAddHandlerProvider,
            Provider<TelmeLinRemoveHandler> telmeLinRemoveHandlerProvider,
            Provider<TelmeLinReplicateAddHandler> telmeLinReplicateAddHandlerProvider,
            Provider<RetainedReplicateAddHandler> retainedReplicateAddHandlerProvider,
            Provider<TelmeLinReplicateRemoveHandler> telmeLinReplicateRemoveHandlerProvider,
            Provider<TelmeLinPutAllHandler> telmeLinPutAllHandlerProvider,
            Provider<RetainedPutAllReplicationHandler> retainedPutAllReplicationHandlerProvider,
            Provider<RetainedPutAllHandler> retainedPutAllHandlerProvider,
            Provider<TelmeLinClearHandler> telmeLinClearHandlerProvider,
            Provider<AllRetainedMessagesChunkHandler> allRetainedMessagesChunkHandlerProvider,
            Provider<NodeStateTransitionHandler> nodeStateTransitionHandlerProvider,
            Provider<StateNotificationHandler> stateNotificationHandlerProvider,
            Provider<ReplicationFinishedRequestHandler> replicationFinishedRequestHandlerProvider,
            Provider<ClusterContextHandler> clusterContextHandlerProvider,
            Provider<ClusterVersionRequestHandler> clusterVersionRequestHandlerProvider,
            Provider<ClusterStatesHandler> clusterStatesHandlerProvider,
            Provider<NodeInViewHandler> nodeInViewHandlerProvider,
            Provider<NodeStatusHandler> nodeStatusHandlerProvider,
            Provider<JoinRequestHandler> joinRequestHandlerProvider,
            Provider<TopicTreeAddHandler> topicTreeAddHandlerProvider,
            Provider<TopicTreeSingleAddHandler> topicTreeSingleAddHandlerProvider,
            Provider<ReplicateAddHandler> replicateAddHandlerProvider,
            Provider<ReplicateRemoveHandler> replicateRemoveHandlerProvider,
            Provider<TopicTreeGetHandler> topicTreeGetHandlerProvider,
            Provider<TopicTreeGetRequestHandler> topicTreeGetRequestHandlerProvider,
            Provider<ReplicateSegmentsHandler> replicateSegmentsHandlerProvider,
            Provider<TopicTreeBatchedRemoveHandler> topicTreeBatchedRemoveHandlerProvider,
            Provider<ReplicateBatchedRemoveHandler> replicateBatchedRemoveHandlerProvider,
            Provider<TopicTreeBatchedAddHandler> topicTreeBatchedAddHandlerProvider,
            Provider<ReplicateBatchedAddHandler> replicateBatchedAddHandlerProvider,
            Provider<TopicTreeBatchGetHandler> topicTreeBatchGetHandlerProvider,
            Provider<SubscriptionFetcher> subscriptionFetcherProvider,
            Provider<TopicTreeSubscriberQueryHandler> topicTreeSubscriberQueryHandlerProvider,
            Provider<TopicTreeGetSubscriberFilterHandler> topicTreeGetSubscriberFilterHandlerProvider,
            Provider<TopicTreeGetSubscriberTopicHandler> topicTreeGetSubscriberTopicHandlerProvider,
            Provider<ReplicateFullTreeHandler> replicateFullTreeHandlerProvider,
            Provider<ClientSessionGetRequestHandler> clientSessionGetRequestHandlerProvider,
            Provider<ClientSessionRemoveHandler> clientSessionRemoveHandlerProvider,
            Provider<ClientDisconnectedHandler> clientDisconnectedHandlerProvider,
            Provider<SessionBatchPutAllHandler> sessionBatchPutAllHandlerProvider,
            Provider<SessionReplicationV2Handler> sessionReplicationV2HandlerProvider,
            Provider<SessionRemoveHandler> sessionRemoveHandlerProvider,
            Provider<ClientTakeoverHandler> clientTakeoverHandlerProvider,
            Provider<ForcedDisconnectHandler> forcedDisconnectHandlerProvider,
            Provider<OfflineClientInfoHandler> offlineClientInfoHandlerProvider,
            Provider<OnlineClientInfoHandler> onlineClientInfoHandlerProvider,
            Provider<MissingSessionHandler> missingSessionHandlerProvider,
            Provider<SessionsExistHandler> sessionsExistHandlerProvider,
            Provider<SessionPutHandler> sessionPutHandlerProvider,
            Provider<SessionGetHandler> sessionGetHandlerProvider,
            Provider<SessionBatchPutHandler> sessionBatchPutHandlerProvider,
            Provider<SessionReplicationHandler> sessionReplicationHandlerProvider,
            Provider<ClientDetailsGetLocalHandler> clientDetailsGetLocalHandlerProvider,
            Provider<ClientDetailsGetHandler> clientDetailsGetHandlerProvider,
            Provider<MetricGetHandler> metricGetHandlerProvider,
            Provider<AttentionLogGetHandler> attentionLogGetHandlerProvider,
            Provider<SubscriptionGetHandler> subscriptionGetHandlerProvider,
            Provider<SubscriptionAddHandler> subscriptionAddHandlerProvider,
            Provider<SessionSubscriptionRemoveHandler> sessionSubscriptionRemoveHandlerProvider,
            Provider<ReplicatedSubscriptionAddHandler> replicatedSubscriptionAddHandlerProvider,
            Provider<SessionSubscriptionReplicateRemoveHandler> sessionSubscriptionReplicateRemoveHandlerProvider,
            Provider<ReplicateRemoveAllSessionSubscriptionHandler> replicateRemoveAllSessionSubscriptionHandlerProvider,
            Provider<SessionSubscriptionReplicateAllHandler> sessionSubscriptionReplicateAllHandlerProvider,
            Provider<BatchedSubscriptionAddHandler> batchedSubscriptionAddHandlerProvider,
            Provider<BatchedReplicatedSubscriptionAddHandler> batchedReplicatedSubscriptionAddHandlerProvider,
            Provider<BatchedSubscriptionRemoveHandler> batchedSubscriptionRemoveHandlerProvider,
            Provider<BatchedReplicatedSubscriptionRemoveHandler> batchedReplicatedSubscriptionRemoveHandlerProvider,
            Provider<SubscriptionFilterHandler> subscriptionFilterHandlerProvider,
            Provider<TalneMexHandler> talneMexHandlerProvider,
            Provider<ClusterPublishViewHandler> talneMexViewHandlerProvider,
            Provider<PublishBatchHandler> publishBatchHandlerProvider,
            Provider<BatchedPublishViewHandler> batchedPublishViewHandlerProvider,
            Provider<handler.PublishRequestHandler> versionedQueueAddReplicationHandlerProvider,
            Provider<PublishAvailableRequestHandler> publishAvailableRequestHandlerProvider,
            Provider<SessionQueryHandler> sessionQueryHandlerProvider,
            Provider<ClientMessagesRequestHandler> clientMessagesRequestHandlerProvider,
            Provider<TransformingRequestForwarder> transformingRequestForwarderProvider,
            Provider<SubscriptionRemoveHandler> subscriptionRemoveHandlerProvider,
            Provider<QueueRemovePublishForwarder> queueRemovePublishForwarderProvider,
            Provider<SessionUpdateHandler> sessionUpdateHandlerProvider,
            Provider<SessionCreateHandler> sessionCreateHandlerProvider,
            Provider<UnsubscribeHandler> unsubscribeHandlerProvider,
            Provider<QueryHandler> queryHandlerProvider,
            Provider<InflightMessagesRequestHandler> inflightMessagesRequestHandlerProvider,
            Provider<ClientQueuePutAllReceiver> clientQueuePutAllReceiverProvider,
            Provider<ClientQueuePutAllRequestHandler> clientQueuePutAllRequestHandlerProvider,
            Provider<SharedPublishAvailableReceiver> sharedPublishAvailableReceiverProvider,
            Provider<ResultTransformingForwarder> resultTransformingForwarderProvider,
            Provider<RetainedMessagesRequestHandler> retainedMessagesRequestHandlerProvider,
            Provider<QueueRemoveReplicationForwarder> queueRemoveReplicationForwarderProvider,
            Provider<DisconnectHandler> disconnectHandlerProvider,
            Provider<QueueSharedRemoveForwarder> queueSharedRemoveForwarderProvider,
            Provider<QueueMessageHandler> queueMessageHandlerProvider,
            Provider<RetainedPublishHandler> retainedPublishHandlerProvider,
            Provider<PublishRequestHandler> publishRequestHandlerProvider,
            Provider<SharedSubscriptionRequestHandler> sharedSubscriptionRequestHandlerProvider,
            Provider<ClientQueuePutAllV3RequestHandler> clientQueuePutAllV3RequestHandlerProvider,
            Provider<SessionRequestHandler> sessionRequestHandlerProvider,
            Provider<PublishListRequestHandler> publishListRequestHandlerProvider,
            Provider<SubscriptionRequestHandler> subscriptionRequestHandlerProvider,
            Provider<SharedPublishListHandler> sharedPublishListHandlerProvider,
            Provider<ClientQueuePutAllV2RequestHandler> clientQueuePutAllV2RequestHandlerProvider,
            Provider<ClientQueuePutAllV4RequestHandler> clientQueuePutAllV4RequestHandlerProvider,
            Provider<SharedSizeCollectReceiver> sharedSizeCollectReceiverProvider,
            Provider<SharedPublishHandler> sharedPublishHandlerProvider,
            Provider<TelmeLinRequestHandler> telmeLinRequestHandlerProvider,
            Provider<SharedQueueAddReplicationForwarder> sharedQueueAddReplicationForwarderProvider,
            Provider<PublishFutureRequestHandler> publishFutureRequestHandlerProvider,
            Provider<QueueSharedRemoveReplicationForwarder> queueSharedRemoveReplicationForwarderProvider,
            Provider<QueueRemovePublishBatchedForwarder> queueRemovePublishBatchedForwarderProvider,
            Provider<ByteArrayRequestHandler> byteArrayRequestHandlerProvider,
            Provider<AttributeSetRequestHandler> attributeSetRequestHandlerProvider,
            Provider<AttributeSetExtendedRequestHandler> attributeSetExtendedRequestHandlerProvider,
            Provider<ByteArrayGetRequestHandler> byteArrayGetRequestHandlerProvider,
            Provider<AttributeReplicationBatchedRequestHandler> attributeReplicationBatchedRequestHandlerProvider,
            Provider<AttributeStoreVoidRequestHandler> attributeStoreVoidRequestHandlerProvider,
            Provider<AttributeStoreRequestHandler> attributeStoreRequestHandlerProvider,
            Provider<AttributeGetRequestHandler> attributeGetRequestHandlerProvider,
            Provider<ClientSessionSetTtlHandler> clientSessionSetTtlHandlerProvider,
            Provider<RecordingRequestHandler> recordingRequestHandlerProvider,
            Provider<InvalidateSharedSubscriptionCacheHandler> invalidateSharedSubscriptionCacheHandlerProvider,
            Provider<RecordRequestHandler> recordRequestHandlerProvider,
            Provider<CleanUpChunkRequestHandler> cleanUpChunkRequestHandlerProvider,
            Provider<ChunkRequestHandler> chunkRequestHandlerProvider,
            Provider<RecordStopRequestHandler> recordStopRequestHandlerProvider,
            Provider<FileListRequestHandler> fileListRequestHandlerProvider,
            Provider<LicenseCheckHandler> licenseCheckHandlerProvider,
            Provider<GetBrabeVexMetricsHandler> getBrabeVexMetricsHandlerProvider,
            Provider<MapGetBrabeVexMetricsHandler> mapGetBrabeVexMetricsHandlerProvider,
            Provider<ClearBrabeVexMetricsHandler> clearBrabeVexMetricsHandlerProvider,
            Provider<LicenseNodesHandler> licenseNodesHandlerProvider,
            Provider<LicenseInfoRequestHandler> licenseInfoRequestHandlerProvider,
            Provider<LogRequestHandler> logRequestHandlerProvider,
            Provider<RequestForwardingHandler> requestForwardingHandlerProvider,
            Provider<app.messageflow.SubscriptionRemoveHandler> messageFlowSubscriptionRemoveHandlerProvider,
            Provider<SubscriptionsGetHandler> subscriptionsGetHandlerProvider,
            Provider<MessageFlowPutAllHandler> messageFlowPutAllHandlerProvider,
            Provider<BackupCancelHandler> backupCancelHandlerProvider,
            Provider<BackupTriggerFutureHandler> backupTriggerFutureHandlerProvider,
            Provider<BackupFileChunkHandler> backupFileChunkHandlerProvider,
            Provider<BackupDeleteHandler> backupDeleteHandlerProvider,
            Provider<BackupInfoListHandler> backupInfoListHandlerProvider,
            Provider<BackupInfoSetHandler> backupInfoSetHandlerProvider,
            Provider<BackupTriggerHandler> backupTriggerHandlerProvider,
            Provider<NodeBackupTriggerHandler> nodeBackupTriggerHandlerProvider,
            Provider<DataBackupTriggerHandler> dataBackupTriggerHandlerProvider,
            Provider<SubscriptionSetProvider> subscriptionSetProviderProvider,
            Provider<ClientSessionBatchHandler> clientSessionBatchHandlerProvider,
            Provider<DataImportStartHandler> dataImportStartHandlerProvider,
            Provider<CheckConnectedClientsHandler> checkConnectedClientsHandlerProvider,
            Provider<CheckConnectedClientsWrapperHandler> checkConnectedClientsWrapperHandlerProvider,
            Provider<TelmeLinInformationBucketHandler> telmeLinInformationBucketHandlerProvider,
            Provider<TelmeLinDetailHandler> telmeLinDetailHandlerProvider,
            Provider<ClientSessionGetHandler> clientSessionGetHandlerProvider,
            Provider<ClientSessionBatchedGetHandler> clientSessionBatchedGetHandlerProvider,
            Provider<SharedSubscriptionInfoBucketHandler> sharedSubscriptionInfoBucketHandlerProvider,
            Provider<ClientEventsAddRequestHandler> clientEventsAddRequestHandlerProvider,
            Provider<ClientEventsGetHandler> clientEventsGetHandlerProvider,
            Provider<ClientEventsRemoveHandler> clientEventsRemoveHandlerProvider,
            Provider<ClientSessionPutAllHandler> clientSessionPutAllHandlerProvider,
            Provider<ClientSessionReplicationHandler> clientSessionReplicationHandlerProvider,
            Provider<ClientSessionCreateHandler> clientSessionCreateHandlerProvider,
            Provider<ClientSessionRemoveAllHandler> clientSessionRemoveAllHandlerProvider,
            Provider<PayloadPutAllHandler> payloadPutAllHandlerProvider) {

        // Each assignment pairs a parameter with the field of the same name. Because of that, the
        // different parameter and field orders cannot mix providers up.
        this.telmeLinGetHandlerProvider = telmeLinGetHandlerProvider;
        this.telmeLinAddHandlerProvider = telmeLinAddHandlerProvider;
        this.retainedAddHandlerProvider = retainedAddHandlerProvider;
        this.telmeLinRemoveHandlerProvider = telmeLinRemoveHandlerProvider;
        this.telmeLinReplicateAddHandlerProvider = telmeLinReplicateAddHandlerProvider;
        this.retainedReplicateAddHandlerProvider = retainedReplicateAddHandlerProvider;
        this.telmeLinReplicateRemoveHandlerProvider = telmeLinReplicateRemoveHandlerProvider;
        this.telmeLinPutAllHandlerProvider = telmeLinPutAllHandlerProvider;
        this.retainedPutAllReplicationHandlerProvider = retainedPutAllReplicationHandlerProvider;
        this.retainedPutAllHandlerProvider = retainedPutAllHandlerProvider;
        this.telmeLinClearHandlerProvider = telmeLinClearHandlerProvider;
        this.allRetainedMessagesChunkHandlerProvider = allRetainedMessagesChunkHandlerProvider;
        this.nodeStateTransitionHandlerProvider = nodeStateTransitionHandlerProvider;
        this.stateNotificationHandlerProvider = stateNotificationHandlerProvider;
        this.replicationFinishedRequestHandlerProvider = replicationFinishedRequestHandlerProvider;
        this.clusterContextHandlerProvider = clusterContextHandlerProvider;
        this.clusterVersionRequestHandlerProvider = clusterVersionRequestHandlerProvider;
        this.clusterStatesHandlerProvider = clusterStatesHandlerProvider;
        this.nodeInViewHandlerProvider = nodeInViewHandlerProvider;
        this.nodeStatusHandlerProvider = nodeStatusHandlerProvider;
        this.joinRequestHandlerProvider = joinRequestHandlerProvider;
        this.topicTreeAddHandlerProvider = topicTreeAddHandlerProvider;
        this.topicTreeSingleAddHandlerProvider = topicTreeSingleAddHandlerProvider;
        this.replicateAddHandlerProvider = replicateAddHandlerProvider;
        this.replicateRemoveHandlerProvider = replicateRemoveHandlerProvider;
        this.topicTreeGetHandlerProvider = topicTreeGetHandlerProvider;
        this.topicTreeGetRequestHandlerProvider = topicTreeGetRequestHandlerProvider;
        this.replicateSegmentsHandlerProvider = replicateSegmentsHandlerProvider;
        this.topicTreeBatchedRemoveHandlerProvider = topicTreeBatchedRemoveHandlerProvider;
        this.replicateBatchedRemoveHandlerProvider = replicateBatchedRemoveHandlerProvider;
        this.topicTreeBatchedAddHandlerProvider = topicTreeBatchedAddHandlerProvider;
        this.replicateBatchedAddHandlerProvider = replicateBatchedAddHandlerProvider;
        this.topicTreeBatchGetHandlerProvider = topicTreeBatchGetHandlerProvider;
        this.subscriptionFetcherProvider = subscriptionFetcherProvider;
        this.topicTreeSubscriberQueryHandlerProvider = topicTreeSubscriberQueryHandlerProvider;
        this.topicTreeGetSubscriberFilterHandlerProvider = topicTreeGetSubscriberFilterHandlerProvider;
        this.topicTreeGetSubscriberTopicHandlerProvider = topicTreeGetSubscriberTopicHandlerProvider;
        this.replicateFullTreeHandlerProvider = replicateFullTreeHandlerProvider;
        this.clientSessionGetRequestHandlerProvider = clientSessionGetRequestHandlerProvider;
        this.clientSessionRemoveHandlerProvider = clientSessionRemoveHandlerProvider;
        this.clientDisconnectedHandlerProvider = clientDisconnectedHandlerProvider;
        this.sessionBatchPutAllHandlerProvider = sessionBatchPutAllHandlerProvider;
        this.sessionReplicationV2HandlerProvider = sessionReplicationV2HandlerProvider;
        // This assignment sits in field order, although its parameter comes second to last in the
        // list.
        this.clientSessionRemoveAllHandlerProvider = clientSessionRemoveAllHandlerProvider;
        this.sessionRemoveHandlerProvider = sessionRemoveHandlerProvider;
        this.clientTakeoverHandlerProvider = clientTakeoverHandlerProvider;
        this.forcedDisconnectHandlerProvider = forcedDisconnectHandlerProvider;
        this.offlineClientInfoHandlerProvider = offlineClientInfoHandlerProvider;
        this.onlineClientInfoHandlerProvider = onlineClientInfoHandlerProvider;
        this.missingSessionHandlerProvider = missingSessionHandlerProvider;
        this.sessionsExistHandlerProvider = sessionsExistHandlerProvider;
        this.sessionPutHandlerProvider = sessionPutHandlerProvider;
        this.sessionGetHandlerProvider = sessionGetHandlerProvider;
        this.sessionBatchPutHandlerProvider = sessionBatchPutHandlerProvider;
        this.sessionReplicationHandlerProvider = sessionReplicationHandlerProvider;
        this.clientDetailsGetLocalHandlerProvider = clientDetailsGetLocalHandlerProvider;
        this.clientDetailsGetHandlerProvider = clientDetailsGetHandlerProvider;
        this.metricGetHandlerProvider = metricGetHandlerProvider;
        this.attentionLogGetHandlerProvider = attentionLogGetHandlerProvider;
        this.subscriptionGetHandlerProvider = subscriptionGetHandlerProvider;
        this.subscriptionAddHandlerProvider = subscriptionAddHandlerProvider;
        this.sessionSubscriptionRemoveHandlerProvider = sessionSubscriptionRemoveHandlerProvider;
        this.replicatedSubscriptionAddHandlerProvider = replicatedSubscriptionAddHandlerProvider;
        this.sessionSubscriptionReplicateRemoveHandlerProvider = sessionSubscriptionReplicateRemoveHandlerProvider;
        this.replicateRemoveAllSessionSubscriptionHandlerProvider = replicateRemoveAllSessionSubscriptionHandlerProvider;
        this.sessionSubscriptionReplicateAllHandlerProvider = sessionSubscriptionReplicateAllHandlerProvider;
        this.batchedSubscriptionAddHandlerProvider = batchedSubscriptionAddHandlerProvider;
        this.batchedReplicatedSubscriptionAddHandlerProvider = batchedReplicatedSubscriptionAddHandlerProvider;
        this.batchedSubscriptionRemoveHandlerProvider = batchedSubscriptionRemoveHandlerProvider;
        this.batchedReplicatedSubscriptionRemoveHandlerProvider = batchedReplicatedSubscriptionRemoveHandlerProvider;
        this.subscriptionFilterHandlerProvider = subscriptionFilterHandlerProvider;
        this.talneMexHandlerProvider = talneMexHandlerProvider;
        this.talneMexViewHandlerProvider = talneMexViewHandlerProvider;
        this.publishBatchHandlerProvider = publishBatchHandlerProvider;
        this.batchedPublishViewHandlerProvider = batchedPublishViewHandlerProvider;
        this.versionedQueueAddReplicationHandlerProvider = versionedQueueAddReplicationHandlerProvider;
        this.publishAvailableRequestHandlerProvider = publishAvailableRequestHandlerProvider;
        this.sessionQueryHandlerProvider = sessionQueryHandlerProvider;
        this.clientMessagesRequestHandlerProvider = clientMessagesRequestHandlerProvider;
        this.transformingRequestForwarderProvider = transformingRequestForwarderProvider;
        this.subscriptionRemoveHandlerProvider = subscriptionRemoveHandlerProvider;
        this.queueRemovePublishForwarderProvider = queueRemovePublishForwarderProvider;
        this.sessionUpdateHandlerProvider = sessionUpdateHandlerProvider;
        this.sessionCreateHandlerProvider = sessionCreateHandlerProvider;
        this.unsubscribeHandlerProvider = unsubscribeHandlerProvider;
        this.queryHandlerProvider = queryHandlerProvider;
        this.inflightMessagesRequestHandlerProvider = inflightMessagesRequestHandlerProvider;
        this.clientQueuePutAllReceiverProvider = clientQueuePutAllReceiverProvider;
        this.clientQueuePutAllRequestHandlerProvider = clientQueuePutAllRequestHandlerProvider;
        this.sharedPublishAvailableReceiverProvider = sharedPublishAvailableReceiverProvider;
        this.resultTransformingForwarderProvider = resultTransformingForwarderProvider;
        this.retainedMessagesRequestHandlerProvider = retainedMessagesRequestHandlerProvider;
        this.queueRemoveReplicationForwarderProvider = queueRemoveReplicationForwarderProvider;
        this.disconnectHandlerProvider = disconnectHandlerProvider;
        this.queueSharedRemoveForwarderProvider = queueSharedRemoveForwarderProvider;
        this.queueMessageHandlerProvider = queueMessageHandlerProvider;
        this.retainedPublishHandlerProvider = retainedPublishHandlerProvider;
        // Also assigned in field order. The V2 parameter comes after
        // sharedPublishListHandlerProvider in the list.
        this.clientQueuePutAllV2RequestHandlerProvider = clientQueuePutAllV2RequestHandlerProvider;
        this.publishRequestHandlerProvider = publishRequestHandlerProvider;
        this.sharedSubscriptionRequestHandlerProvider = sharedSubscriptionRequestHandlerProvider;
        this.clientQueuePutAllV3RequestHandlerProvider = clientQueuePutAllV3RequestHandlerProvider;
        this.sessionRequestHandlerProvider = sessionRequestHandlerProvider;
        this.publishListRequestHandlerProvider = publishListRequestHandlerProvider;
        this.subscriptionRequestHandlerProvider = subscriptionRequestHandlerProvider;
        this.sharedPublishListHandlerProvider = sharedPublishListHandlerProvider;
        this.clientQueuePutAllV4RequestHandlerProvider = clientQueuePutAllV4RequestHandlerProvider;
        this.sharedSizeCollectReceiverProvider = sharedSizeCollectReceiverProvider;
        this.sharedPublishHandlerProvider = sharedPublishHandlerProvider;
        this.telmeLinRequestHandlerProvider = telmeLinRequestHandlerProvider;
        this.sharedQueueAddReplicationForwarderProvider = sharedQueueAddReplicationForwarderProvider;
        this.publishFutureRequestHandlerProvider = publishFutureRequestHandlerProvider;
        this.queueSharedRemoveReplicationForwarderProvider = queueSharedRemoveReplicationForwarderProvider;
        this.queueRemovePublishBatchedForwarderProvider = queueRemovePublishBatchedForwarderProvider;
        this.byteArrayRequestHandlerProvider = byteArrayRequestHandlerProvider;
        this.attributeSetRequestHandlerProvider = attributeSetRequestHandlerProvider;
        this.attributeSetExtendedRequestHandlerProvider = attributeSetExtendedRequestHandlerProvider;
        // The parameter list has byteArrayGetRequestHandlerProvider before this one, the reverse
        // of the field order. Matching by name keeps each field correct.
        this.attributeReplicationBatchedRequestHandlerProvider = attributeReplicationBatchedRequestHandlerProvider;
        this.byteArrayGetRequestHandlerProvider = byteArrayGetRequestHandlerProvider;
        this.attributeStoreVoidRequestHandlerProvider = attributeStoreVoidRequestHandlerProvider;
        this.attributeStoreRequestHandlerProvider = attributeStoreRequestHandlerProvider;
        this.attributeGetRequestHandlerProvider = attributeGetRequestHandlerProvider;
        this.clientSessionSetTtlHandlerProvider = clientSessionSetTtlHandlerProvider;
        this.recordingRequestHandlerProvider = recordingRequestHandlerProvider;
        this.invalidateSharedSubscriptionCacheHandlerProvider = invalidateSharedSubscriptionCacheHandlerProvider;
        this.recordRequestHandlerProvider = recordRequestHandlerProvider;
        this.cleanUpChunkRequestHandlerProvider = cleanUpChunkRequestHandlerProvider;
        this.chunkRequestHandlerProvider = chunkRequestHandlerProvider;
        this.recordStopRequestHandlerProvider = recordStopRequestHandlerProvider;
        this.fileListRequestHandlerProvider = fileListRequestHandlerProvider;
        // In the parameter list, licenseCheckHandlerProvider and the three metrics providers come
        // before this one. A direct caller has to follow that order.
        this.licenseNodesHandlerProvider = licenseNodesHandlerProvider;
        this.licenseCheckHandlerProvider = licenseCheckHandlerProvider;
        this.licenseInfoRequestHandlerProvider = licenseInfoRequestHandlerProvider;
        this.logRequestHandlerProvider = logRequestHandlerProvider;
        this.getBrabeVexMetricsHandlerProvider = getBrabeVexMetricsHandlerProvider;
        this.mapGetBrabeVexMetricsHandlerProvider = mapGetBrabeVexMetricsHandlerProvider;
        this.clearBrabeVexMetricsHandlerProvider = clearBrabeVexMetricsHandlerProvider;
        this.requestForwardingHandlerProvider = requestForwardingHandlerProvider;
        this.messageFlowSubscriptionRemoveHandlerProvider = messageFlowSubscriptionRemoveHandlerProvider;
        this.subscriptionsGetHandlerProvider = subscriptionsGetHandlerProvider;
        this.messageFlowPutAllHandlerProvider = messageFlowPutAllHandlerProvider;
        // backupCancelHandlerProvider precedes this provider in the parameter list, the reverse of
        // the field order here.
        this.backupTriggerFutureHandlerProvider = backupTriggerFutureHandlerProvider;
        this.backupCancelHandlerProvider = backupCancelHandlerProvider;
        this.backupFileChunkHandlerProvider = backupFileChunkHandlerProvider;
        this.backupDeleteHandlerProvider = backupDeleteHandlerProvider;
        this.backupInfoListHandlerProvider = backupInfoListHandlerProvider;
        this.backupInfoSetHandlerProvider = backupInfoSetHandlerProvider;
        this.backupTriggerHandlerProvider = backupTriggerHandlerProvider;
        this.subscriptionSetProviderProvider = subscriptionSetProviderProvider;
        this.clientSessionBatchHandlerProvider = clientSessionBatchHandlerProvider;
        this.nodeBackupTriggerHandlerProvider = nodeBackupTriggerHandlerProvider;
        this.dataBackupTriggerHandlerProvider = dataBackupTriggerHandlerProvider;
        this.dataImportStartHandlerProvider = dataImportStartHandlerProvider;
        this.checkConnectedClientsHandlerProvider = checkConnectedClientsHandlerProvider;
        this.checkConnectedClientsWrapperHandlerProvider = checkConnectedClientsWrapperHandlerProvider;
        this.telmeLinInformationBucketHandlerProvider = telmeLinInformationBucketHandlerProvider;
        this.telmeLinDetailHandlerProvider = telmeLinDetailHandlerProvider;
        this.clientSessionGetHandlerProvider = clientSessionGetHandlerProvider;
        this.clientSessionBatchedGetHandlerProvider = clientSessionBatchedGetHandlerProvider;
        this.sharedSubscriptionInfoBucketHandlerProvider = sharedSubscriptionInfoBucketHandlerProvider;
        this.clientEventsAddRequestHandlerProvider = clientEventsAddRequestHandlerProvider;
        this.clientEventsGetHandlerProvider = clientEventsGetHandlerProvider;
        this.clientEventsRemoveHandlerProvider = clientEventsRemoveHandlerProvider;
        this.clientSessionPutAllHandlerProvider = clientSessionPutAllHandlerProvider;
        this.clientSessionReplicationHandlerProvider = clientSessionReplicationHandlerProvider;
        this.clientSessionCreateHandlerProvider = clientSessionCreateHandlerProvider;
        // This is the last assignment and no validation follows. A null provider passed by a
        // direct caller is only noticed when createProviderMap calls get() on it and throws
        // NullPointerException.
        this.payloadPutAllHandlerProvider = payloadPutAllHandlerProvider;
    }

    /**
     * Builds and returns a new map on every call: for each registered message class it calls get()
     * on the matching provider and stores the result. Nothing is cached in the registry, so two
     * calls yield two maps whose values are the same objects only where the injector scopes that
     * handler type as shared. A get() that throws stops the build and no map is returned. A get()
     * that returns null makes ConcurrentHashMap.put throw NullPointerException.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @NotNull
    public ConcurrentHashMap<
            Class<? extends ClusterMessage>,
            RequestHandler<?>> createProviderMap() {
        // The map stays local until the return, so it is fully populated before any caller sees
        // it. Being a ConcurrentHashMap, it can then be read from several threads.
        final var providerMap =
                new ConcurrentHashMap<
                        Class<? extends ClusterMessage>,
                        RequestHandler<?>>();

        // Every telmelin key in this method goes to a retainedhandlers handler, and every zalsafen
        // key goes to a handler from the retained package.
        providerMap.put(TelmeLinGetRequest.class,
                telmeLinGetHandlerProvider.get());
        providerMap.put(TelmeLinAddRequest.class,
                telmeLinAddHandlerProvider.get());
        // TelmeLinBase and TelmeLinAddRequest44 are both served by the retained-add
        // provider. Exact-class matching requires each to have its own entry even when both go to
        // the same handler type.
        providerMap.put(TelmeLinBase.class,
                retainedAddHandlerProvider.get());
        // Whether this entry and the TelmeLinBase entry hold one handler object or two depends on
        // how the injector scopes RetainedAddHandler. Removing either put leaves the other key's
        // lookup unaffected.
        providerMap.put(TelmeLinAddRequest44.class,
                retainedAddHandlerProvider.get());
        providerMap.put(TelmeLinRemoveRequest.class,
                telmeLinRemoveHandlerProvider.get());
        providerMap.put(TelmeLinReplicateAddRequest.class,
                telmeLinReplicateAddHandlerProvider.get());
        // TelmeLinReplicateBase and TelmeLinReplicateAddRequest44 likewise share one
        // provider, with one get() call per key.
        providerMap.put(TelmeLinReplicateBase.class,
                retainedReplicateAddHandlerProvider.get());
        // As with the add pair, whether the two keys share one handler object follows the injector
        // scope of RetainedReplicateAddHandler.
        providerMap.put(TelmeLinReplicateAddRequest44.class,
                retainedReplicateAddHandlerProvider.get());
        providerMap.put(TelmeLinReplicateRemoveRequest.class,
                telmeLinReplicateRemoveHandlerProvider.get());
        // This key is telmelin.TelmeLinPutAllRequest, the imported one. The next
        // entry uses the class of the same simple name from zalsafen, so both keys are
        // distinct.
        providerMap.put(TelmeLinPutAllRequest.class,
                telmeLinPutAllHandlerProvider.get());
        // This is fully qualified because the imported TelmeLinPutAllRequest from
        // telmelin already owns the simple name. The two classes are separate keys and must
        // both stay registered.
        providerMap.put(zalsafen.TelmeLinPutAllRequest.class,
                retainedPutAllReplicationHandlerProvider.get());
        // Third put-all key. It goes to RetainedPutAllHandler, while the zalsafen
        // TelmeLinPutAllRequest above goes to RetainedPutAllReplicationHandler.
        providerMap.put(TelmeLinPutAllRequest44.class,
                retainedPutAllHandlerProvider.get());
        providerMap.put(TelmeLinClearRequest.class,
                telmeLinClearHandlerProvider.get());
        // Last of the first telmelin group. TelmeLinInformationBucketRequest and
        // TelmeLinDetailRequest are registered much further down.
        providerMap.put(AllRetainedMessagesChunkRequest.class,
                allRetainedMessagesChunkHandlerProvider.get());
        // Start of the cluster3 keys, each served by a cluster2 handler. The nine entries run
        // through AllowJoinRequest.
        providerMap.put(ClusterStateRequest.class,
                nodeStateTransitionHandlerProvider.get());
        providerMap.put(ClusterStateNotification.class,
                stateNotificationHandlerProvider.get());
        providerMap.put(ReplicationFinishedRequest.class,
                replicationFinishedRequestHandlerProvider.get());
        providerMap.put(ClusterContextRequest.class,
                clusterContextHandlerProvider.get());
        providerMap.put(NodeInformationRequest.class,
                clusterVersionRequestHandlerProvider.get());
        providerMap.put(ClusterAllStatesRequest.class,
                clusterStatesHandlerProvider.get());
        providerMap.put(IsNodeConnectedRequest.class,
                nodeInViewHandlerProvider.get());
        providerMap.put(LeaveReplicationInProgressRequest.class,
                nodeStatusHandlerProvider.get());
        providerMap.put(AllowJoinRequest.class,
                joinRequestHandlerProvider.get());
        // Start of the app.topictree keys, which are served by handlers from topictree. The
        // exception is the topictree2 key below, which takes a topictree3 handler.
        providerMap.put(TopicTreeAddRequest.class,
                topicTreeAddHandlerProvider.get());
        // The key decides which messages reach TopicTreeSingleAddHandler, and here that key is the
        // remove request.
        providerMap.put(TopicTreeRemoveRequest.class,
                topicTreeSingleAddHandlerProvider.get());
        providerMap.put(TopicTreeReplicateAddRequest.class,
                replicateAddHandlerProvider.get());
        providerMap.put(TopicTreeReplicateRemoveRequest.class,
                replicateRemoveHandlerProvider.get());
        // The key is app.topictree.TopicTreeGetRequest, the imported class. It must stay distinct
        // from the qualified topictree2 key in the next entry.
        providerMap.put(TopicTreeGetRequest.class,
                topicTreeGetHandlerProvider.get());
        // Fully qualified because the simple name TopicTreeGetRequest already refers to the
        // app.topictree class. Writing the simple name here would make this put replace the
        // previous entry's handler under the same key.
        providerMap.put(
                topictree2.TopicTreeGetRequest.class,
                topicTreeGetRequestHandlerProvider.get());
        providerMap.put(TopicTreeReplicateSegmentRequest.class,
                replicateSegmentsHandlerProvider.get());
        providerMap.put(TopicTreeBatchedRemoveRequest.class,
                topicTreeBatchedRemoveHandlerProvider.get());
        providerMap.put(TopicTreeReplicateBatchedRemoveRequest.class,
                replicateBatchedRemoveHandlerProvider.get());
        providerMap.put(TopicTreeBatchedAddRequest.class,
                topicTreeBatchedAddHandlerProvider.get());
        providerMap.put(TopicTreeReplicateBatchedAddRequest.class,
                replicateBatchedAddHandlerProvider.get());
        providerMap.put(RestoreTopicTreeRequest.class,
                topicTreeBatchGetHandlerProvider.get());
        // The value is a SubscriptionFetcher instance. The class the provider supplies must be a
        // RequestHandler for this put to compile against the map's value type.
        providerMap.put(TopicTreeSharedSubscriberRequest.class,
                subscriptionFetcherProvider.get());
        providerMap.put(TopicTreeGetSubscriberRequest.class,
                topicTreeSubscriberQueryHandlerProvider.get());
        providerMap.put(TopicTreeGetSubscriberFilterRequest.class,
                topicTreeGetSubscriberFilterHandlerProvider.get());
        providerMap.put(TopicTreeGetSubscriberTopicRequest.class,
                topicTreeGetSubscriberTopicHandlerProvider.get());
        providerMap.put(TopicTreeReplicateAllRequest.class,
                replicateFullTreeHandlerProvider.get());
        // Start of the session block. In this block, keys ending in 44 and the
        // replication.clientsession keys are served from app.session.replication, and the other
        // session keys use app.request.handlers.
        providerMap.put(ClientSessionGetRequest.class,
                clientSessionGetRequestHandlerProvider.get());
        providerMap.put(ClientConnectedBasicRequest.class,
                clientSessionRemoveHandlerProvider.get());
        providerMap.put(ClientDisconnectedRequest.class,
                clientDisconnectedHandlerProvider.get());
        // The key is from session.request and the handler from app.session.replication.
        providerMap.put(ClientSessionPutAllRequest44.class,
                sessionBatchPutAllHandlerProvider.get());
        providerMap.put(ClientSessionReplicationRequest44.class,
                sessionReplicationV2HandlerProvider.get());
        // The key is from replication.clientsession. The ClientSessionForcePutRequest key in the
        // next entry is from session.request and goes to a different handler.
        providerMap.put(ClientSessionForcePutRequestV44.class,
                sessionRemoveHandlerProvider.get());
        providerMap.put(ClientSessionForcePutRequest.class,
                clientSessionRemoveAllHandlerProvider.get());
        providerMap.put(ClientTakeoverRequest.class,
                clientTakeoverHandlerProvider.get());
        providerMap.put(ForceClientDisconnectRequest.class,
                forcedDisconnectHandlerProvider.get());
        providerMap.put(OfflineClientInformationRequest.class,
                offlineClientInfoHandlerProvider.get());
        providerMap.put(OnlineClientInformationRequest.class,
                onlineClientInfoHandlerProvider.get());
        providerMap.put(MissingSessionsRequest.class,
                missingSessionHandlerProvider.get());
        providerMap.put(SessionsExistRequest.class,
                sessionsExistHandlerProvider.get());
        // The four V43 keys, all from replication.clientsession, run through
        // ClientSessionReplicationRequestV43, each to its own app.session.replication handler.
        providerMap.put(ClientSessionForcePutRequestV43.class,
                sessionPutHandlerProvider.get());
        providerMap.put(ClientSessionGetRequestV43.class,
                sessionGetHandlerProvider.get());
        providerMap.put(ClientSessionPutAllRequestV43.class,
                sessionBatchPutHandlerProvider.get());
        providerMap.put(ClientSessionReplicationRequestV43.class,
                sessionReplicationHandlerProvider.get());
        providerMap.put(ClientSessionGetDetailRequest.class,
                clientDetailsGetLocalHandlerProvider.get());
        providerMap.put(ClientConnectionGetRequest.class,
                clientDetailsGetHandlerProvider.get());
        // Keys from dashboard, handlers from app.dashboard.
        providerMap.put(DashboardMetricGetRequest.class,
                metricGetHandlerProvider.get());
        providerMap.put(DashboardAttentionLogGetRequest.class,
                attentionLogGetHandlerProvider.get());
        // Start of the subscription keys served by clientsession handlers. Each add, remove and
        // batched variant, and each replication counterpart, has its own entry.
        providerMap.put(ClientSessionSubscriptionGetRequest.class,
                subscriptionGetHandlerProvider.get());
        providerMap.put(ClientSessionSubscriptionAddRequest.class,
                subscriptionAddHandlerProvider.get());
        providerMap.put(ClientSessionSubscriptionRemoveRequest.class,
                sessionSubscriptionRemoveHandlerProvider.get());
        providerMap.put(ClientSessionSubscriptionAddReplicationRequest.class,
                replicatedSubscriptionAddHandlerProvider.get());
        providerMap.put(ClientSessionSubscriptionRemoveReplicationRequest.class,
                sessionSubscriptionReplicateRemoveHandlerProvider.get());
        providerMap.put(ClientSessionSubscriptionRemoveAllReplicationRequest.class,
                replicateRemoveAllSessionSubscriptionHandlerProvider.get());
        providerMap.put(ClientSessionSubscriptionReplicateAllRequest.class,
                sessionSubscriptionReplicateAllHandlerProvider.get());
        providerMap.put(ClientSessionSubscriptionBatchedAddRequest.class,
                batchedSubscriptionAddHandlerProvider.get());
        providerMap.put(ClientSessionSubscriptionBatchedAddReplicationRequest.class,
                batchedReplicatedSubscriptionAddHandlerProvider.get());
        providerMap.put(ClientSessionSubscriptionBatchedRemoveRequest.class,
                batchedSubscriptionRemoveHandlerProvider.get());
        providerMap.put(ClientSessionSubscriptionBatchedRemoveReplicationRequest.class,
                batchedReplicatedSubscriptionRemoveHandlerProvider.get());
        // ClientSessionSharedSubscriptionGetRequest is from subscription and is served by
        // clientsession.SubscriptionFilterHandler.
        providerMap.put(ClientSessionSharedSubscriptionGetRequest.class,
                subscriptionFilterHandlerProvider.get());
        // Plain publish messages come from publish and go to app.talnemex handlers. Their view
        // forms from publishview go to publishview.handlers, so each message and its view are
        // separate keys.
        providerMap.put(TalneMexRequest.class,
                talneMexHandlerProvider.get());
        providerMap.put(TalneMexRequestView.class,
                talneMexViewHandlerProvider.get());
        providerMap.put(BatchedPublishRequest.class,
                publishBatchHandlerProvider.get());
        providerMap.put(BatchedPublishRequestView.class,
                batchedPublishViewHandlerProvider.get());
        // The key is from replication.wrapper. The value is the handler.PublishRequestHandler, not
        // the app.handler class of the same simple name that serves QueueAddRequest.
        providerMap.put(VersionedQueueAddReplicationRequest.class,
                versionedQueueAddReplicationHandlerProvider.get());
        // In this queue block, every replication.queue key is served by an app.handler class, and
        // every replication.wrapper key by a class from the handler package,
        // VersionedQueueAddReplicationRequest above included.
        providerMap.put(PublishAvailableRequest.class,
                publishAvailableRequestHandlerProvider.get());
        providerMap.put(NewMessagesRequest.class,
                sessionQueryHandlerProvider.get());
        // SharedIntArrayRequestWrapper is a wrapper key, so it takes a handler-package class.
        providerMap.put(SharedIntArrayRequestWrapper.class,
                clientMessagesRequestHandlerProvider.get());
        providerMap.put(QueueRemoveRequest.class,
                transformingRequestForwarderProvider.get());
        providerMap.put(QueuePubrelRequest.class,
                subscriptionRemoveHandlerProvider.get());
        providerMap.put(QueueRemovePublishReplicationRequest.class,
                queueRemovePublishForwarderProvider.get());
        providerMap.put(QueuePubrelReplicationRequest.class,
                sessionUpdateHandlerProvider.get());
        providerMap.put(QueueReadNewReplicationRequest.class,
                sessionCreateHandlerProvider.get());
        providerMap.put(QueueClearReplicationRequest.class,
                unsubscribeHandlerProvider.get());
        // InflightMessagesRequest goes to app.handler.QueryHandler. The class named
        // InflightMessagesRequestHandler serves SharedMessagesRequestV2Wrapper in the next entry.
        providerMap.put(InflightMessagesRequest.class,
                queryHandlerProvider.get());
        providerMap.put(SharedMessagesRequestV2Wrapper.class,
                inflightMessagesRequestHandlerProvider.get());
        // This is the imported replication.queue.QueueReplicateAllRequest. The next entry is the
        // replication.wrapper class of the same simple name.
        providerMap.put(QueueReplicateAllRequest.class,
                clientQueuePutAllReceiverProvider.get());
        // Qualified so it stays a separate key from the imported class above. With the simple name
        // it would replace that entry's handler.
        providerMap.put(replication.wrapper.QueueReplicateAllRequest.class,
                clientQueuePutAllRequestHandlerProvider.get());
        providerMap.put(SharedPublishAvailableRequest.class,
                sharedPublishAvailableReceiverProvider.get());
        providerMap.put(SharedMessagesRequest.class,
                resultTransformingForwarderProvider.get());
        providerMap.put(SharedMessagesRequestWrapper.class,
                retainedMessagesRequestHandlerProvider.get());
        providerMap.put(QueueRemoveReplicationRequest.class,
                queueRemoveReplicationForwarderProvider.get());
        providerMap.put(QueueInFlightMarkerRemoveRequest.class,
                disconnectHandlerProvider.get());
        providerMap.put(QueueSharedRemoveRequest.class,
                queueSharedRemoveForwarderProvider.get());
        providerMap.put(QueueRemoveInFlightMarkerReplicationRequest.class,
                queueMessageHandlerProvider.get());
        providerMap.put(QueueRemoveAllQos0MessageReplicationRequest.class,
                retainedPublishHandlerProvider.get());
        // The numbered replicate-all wrappers 40, 41 and 42 map in order to the V2, V3 and V4
        // put-all handlers. They are registered interleaved with other queue keys.
        providerMap.put(QueueReplicateAllRequest40.class,
                clientQueuePutAllV2RequestHandlerProvider.get());
        providerMap.put(SharedPublishAvailableRequestWrapper.class,
                sharedSubscriptionRequestHandlerProvider.get());
        // QueueAddRequest takes the imported app.handler.PublishRequestHandler, a different class
        // from the one registered for VersionedQueueAddReplicationRequest.
        providerMap.put(QueueAddRequest.class,
                publishRequestHandlerProvider.get());
        providerMap.put(QueueReplicateAllRequest41.class,
                clientQueuePutAllV3RequestHandlerProvider.get());
        providerMap.put(SharedSubscriptionListRequestWrapper.class,
                sessionRequestHandlerProvider.get());
        providerMap.put(QueueBatchedAddRequest.class,
                publishListRequestHandlerProvider.get());
        providerMap.put(SharedQueueReplicationRequestWrapper.class,
                subscriptionRequestHandlerProvider.get());
        providerMap.put(QueueBatchedAddReplicationRequest.class,
                sharedPublishListHandlerProvider.get());
        providerMap.put(QueueReplicateAllRequest42.class,
                clientQueuePutAllV4RequestHandlerProvider.get());
        providerMap.put(SharedSizeCollectRequest.class,
                sharedSizeCollectReceiverProvider.get());
        // This wrapper and the unwrapped QueueAddReplicationRequest in the next entry are separate
        // keys with separate handlers.
        providerMap.put(QueueAddReplicationRequestWrapper.class,
                telmeLinRequestHandlerProvider.get());
        providerMap.put(QueueAddReplicationRequest.class,
                sharedPublishHandlerProvider.get());
        // The shared-queue add follows the same pairing: the wrapper gets
        // PublishFutureRequestHandler here, and the plain request gets the forwarder in the next
        // entry.
        providerMap.put(SharedQueueAddReplicationRequestWrapper.class,
                publishFutureRequestHandlerProvider.get());
        providerMap.put(SharedQueueAddReplicationRequest.class,
                sharedQueueAddReplicationForwarderProvider.get());
        providerMap.put(QueueSharedRemoveReplicationRequest.class,
                queueSharedRemoveReplicationForwarderProvider.get());
        providerMap.put(QueueRemovePublishBatchedReplicationRequest.class,
                queueRemovePublishBatchedForwarderProvider.get());
        // Attribute keys come from attribute and handlers from attribute.replication.handlers.
        // Each of the eight request classes has its own entry, through
        // AttributeRetrieveAttributeRequest.
        providerMap.put(AttributeDeleteRequest.class,
                byteArrayRequestHandlerProvider.get());
        providerMap.put(AttributeReplicateDeleteRequest.class,
                attributeSetRequestHandlerProvider.get());
        providerMap.put(AttributeReplicateStoreRequest.class,
                attributeSetExtendedRequestHandlerProvider.get());
        providerMap.put(AttributeRetrieveRequest.class,
                byteArrayGetRequestHandlerProvider.get());
        providerMap.put(AttributeReplicationBatchedRequest.class,
                attributeReplicationBatchedRequestHandlerProvider.get());
        providerMap.put(AttributeStoreRequest.class,
                attributeStoreVoidRequestHandlerProvider.get());
        providerMap.put(AttributeStoreIfNewerRequest.class,
                attributeStoreRequestHandlerProvider.get());
        providerMap.put(AttributeRetrieveAttributeRequest.class,
                attributeGetRequestHandlerProvider.get());
        // ClientSessionSetTTLRequest from session.request goes to app.request.handlers, registered
        // apart from the session block above.
        providerMap.put(ClientSessionSetTTLRequest.class,
                clientSessionSetTtlHandlerProvider.get());
        // SupervisionBroadcastRequest from app.supervision is served by
        // recording.RecordingRequestHandler.
        providerMap.put(SupervisionBroadcastRequest.class,
                recordingRequestHandlerProvider.get());
        // Key from subscription, handler from clientsession, like the subscription block above.
        providerMap.put(InvalidateSharedSubscriptionCacheRequest.class,
                invalidateSharedSubscriptionCacheHandlerProvider.get());
        // The five seltaza keys go to the five trace handlers, one each.
        providerMap.put(SeltaZaBroadcastRequest.class,
                recordRequestHandlerProvider.get());
        providerMap.put(SeltaZaChunkCleanUpRequest.class,
                cleanUpChunkRequestHandlerProvider.get());
        providerMap.put(SeltaZaChunkGetRequest.class,
                chunkRequestHandlerProvider.get());
        providerMap.put(SeltaZaDeleteRequest.class,
                recordStopRequestHandlerProvider.get());
        providerMap.put(SeltaZaListFilesRequest.class,
                fileListRequestHandlerProvider.get());
        // The three license3 keys go to license2 handlers. LicenseCheckRequest and
        // JoinLicenseCheckRequest go to different handlers and stay separate keys.
        providerMap.put(LicenseCheckRequest.class,
                licenseNodesHandlerProvider.get());
        providerMap.put(LicenseInformationRequest.class,
                licenseInfoRequestHandlerProvider.get());
        providerMap.put(JoinLicenseCheckRequest.class,
                licenseCheckHandlerProvider.get());
        // LogRequest comes from the request package, which also holds ClusterMessage, the upper
        // bound for every key in this map.
        providerMap.put(LogRequest.class,
                logRequestHandlerProvider.get());
        // Keys from brabevex, handlers from privirel, one entry each.
        providerMap.put(BrabeVexMetricGetRequest.class,
                getBrabeVexMetricsHandlerProvider.get());
        providerMap.put(BrabeVexMetricMapsGetRequest.class,
                mapGetBrabeVexMetricsHandlerProvider.get());
        providerMap.put(BrabeVexMetricClearRequest.class,
                clearBrabeVexMetricsHandlerProvider.get());
        // This is the only message from dalsarel in this map.
        providerMap.put(ExtensionMessageSendRequest.class,
                requestForwardingHandlerProvider.get());
        // This uses the message-flow provider field, not the app.handler SubscriptionRemoveHandler
        // provider used for QueuePubrelRequest.
        providerMap.put(IxveNiaPutRequest.class,
                messageFlowSubscriptionRemoveHandlerProvider.get());
        // IxveNiaPollAllRequest and IxveNiaReplicateAllRequest go to app.messageflow handlers,
        // like IxveNiaPutRequest above.
        providerMap.put(IxveNiaPollAllRequest.class,
                subscriptionsGetHandlerProvider.get());
        providerMap.put(IxveNiaReplicateAllRequest.class,
                messageFlowPutAllHandlerProvider.get());
        // Start of the dataexport keys. Export requests and FileChunkRequest go to app.backup
        // handlers, while the DataImport requests further down go to the backup package.
        providerMap.put(DataExportTriggerRequest.class,
                backupTriggerFutureHandlerProvider.get());
        providerMap.put(DataExportCancelRequest.class,
                backupCancelHandlerProvider.get());
        providerMap.put(FileChunkRequest.class,
                backupFileChunkHandlerProvider.get());
        providerMap.put(DataExportDeleteRequest.class,
                backupDeleteHandlerProvider.get());
        providerMap.put(DataExportListRequest.class,
                backupInfoListHandlerProvider.get());
        providerMap.put(DataExportListInfoRequest.class,
                backupInfoSetHandlerProvider.get());
        providerMap.put(DataExportFinishedRequest.class,
                backupTriggerHandlerProvider.get());
        // The value is a clientsession.SubscriptionSetProvider obtained through a javax.inject
        // Provider. That object is the handler itself, not a Provider, and it must be a
        // RequestHandler for this put to compile.
        providerMap.put(AllSubscribersRequest.class,
                subscriptionSetProviderProvider.get());
        // AllClientSessionsChunkRequest goes to ClientSessionBatchHandler, a different class from
        // the ClientSessionBatchedGetHandler used for ClientSessionBatchedRequest below.
        providerMap.put(AllClientSessionsChunkRequest.class,
                clientSessionBatchHandlerProvider.get());
        // The three DataImport keys from dataexport are served by backup package handlers, in
        // trigger, finished, start order.
        providerMap.put(DataImportTriggerRequest.class,
                nodeBackupTriggerHandlerProvider.get());
        providerMap.put(DataImportFinishedRequest.class,
                dataBackupTriggerHandlerProvider.get());
        providerMap.put(DataImportStartRequest.class,
                dataImportStartHandlerProvider.get());
        // Both connected-client checks come from session.request and go to app.request.handlers.
        // The AtNode request takes the plain handler and the other request takes the wrapper
        // handler.
        providerMap.put(CheckConnectedClientsAtNodeRequest.class,
                checkConnectedClientsHandlerProvider.get());
        providerMap.put(CheckConnectedClientsRequest.class,
                checkConnectedClientsWrapperHandlerProvider.get());
        // These two telmelin keys follow the same retainedhandlers pairing as the telmelin entries
        // at the top of the method.
        providerMap.put(TelmeLinInformationBucketRequest.class,
                telmeLinInformationBucketHandlerProvider.get());
        providerMap.put(TelmeLinDetailRequest.class,
                telmeLinDetailHandlerProvider.get());
        // ClientConnectedRequest44 goes to ClientSessionGetHandler in app.request.handlers, unlike
        // the 44 session keys near the top, which are served from app.session.replication.
        providerMap.put(ClientConnectedRequest44.class,
                clientSessionGetHandlerProvider.get());
        providerMap.put(ClientSessionBatchedRequest.class,
                clientSessionBatchedGetHandlerProvider.get());
        // Key from subscription, handler from clientsession.
        providerMap.put(SharedSubscriptionInformationBucketRequest.class,
                sharedSubscriptionInfoBucketHandlerProvider.get());
        // The three client-events keys and their handlers all come from app.clientevents.
        // ReplicaData is registered like any request class and goes to the remove handler.
        providerMap.put(ClientEventsAddRequest.class,
                clientEventsAddRequestHandlerProvider.get());
        providerMap.put(ClientEventsGetRequest.class,
                clientEventsGetHandlerProvider.get());
        providerMap.put(ReplicaData.class,
                clientEventsRemoveHandlerProvider.get());
        // ClientSessionReplicationRequest and ClientSessionPutAllRequest are the unversioned
        // session.request classes. They are distinct keys from the 44 and V43 forms registered
        // earlier.
        providerMap.put(ClientSessionReplicationRequest.class,
                clientSessionReplicationHandlerProvider.get());
        providerMap.put(ClientSessionPutAllRequest.class,
                clientSessionPutAllHandlerProvider.get());
        // Connected requests end up as three separate keys across this method:
        // ClientConnectedBasicRequest, ClientConnectedRequest44 and this one, each with its own
        // handler.
        providerMap.put(ClientConnectedRequest.class,
                clientSessionCreateHandlerProvider.get());
        // Last entry and the only ixtador key, served by app.replication.PayloadPutAllHandler.
        providerMap.put(IxtaDorPutAllRequest.class,
                payloadPutAllHandlerProvider.get());

        // Returns the map itself. The registry keeps no reference to it, so changes the caller
        // makes stay in that map and do not reach the next createProviderMap result.
        return providerMap;
    }
}
