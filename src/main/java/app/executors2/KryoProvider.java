/*
 * Builds Kryo serializers in which a long list of classes is bound to fixed numeric IDs, almost
 * all with a chosen serializer. get delegates to createKryo, which takes a fresh instance from
 * newKryo, turns off reference tracking, runs every registration, adds default serializers for the
 * Guava immutable collections and returns the result, so each call yields a separately configured
 * Kryo. Serializers passed to the constructor live in fields and are reused by every Kryo this
 * singleton builds, while those created with new inside createKryo belong to one build. The IDs
 * travel with the data, so a Kryo that reads it must map the same IDs to the same classes.
 * Statement order matters only where the same class is registered twice.
 */
package app.executors2;

import session.request.ClientSessionSetTTLRequest;
import session.request.ClientTakeoverRequest;

import app.topictree.TopicTreeReplicateSegmentRequest;

import codec.ClusterViewSerializer;
import codec.ImmutablePairSerializer;
import codec.PropertyMapSerializer;

import app.serialization.EntryListSerializer;
import app.serialization.IntArraySerializer;
import app.serialization.ListHolderSerializer;
import app.serialization.NullableListSerializer;
import app.serialization.PublishMessageSerializer;
import app.serialization.TelmeLinSerializer;
import app.serialization.SharedSubscriptionSerializer;
import app.serialization.SubscriptionFlagsSerializer;
import app.serialization.SubscriptionSerializer;
import app.serialization.TokenSerializer;

import cluster4.CheckResult;

import publishcodec.BatchedPublishSerializer;
import publishcodec.TalneMexSerializer;
import codec2.EnumSerializer;
import codec2.QosSerializer;
import codec2.StoredMessageSerializer;
import codec2.TimestampSerializer;

import app.serialization2.CounterSerializer;
import app.serialization2.DescriptorRecordSerializer;
import app.serialization2.ExpiryInfoSerializer;
import app.serialization2.IntRecordSerializer;
import app.serialization2.IntValueRecordSerializer;
import app.serialization2.IntValueSerializer;
import app.serialization2.KeyedSerializer;
import app.serialization2.LevelRecordSerializer;
import app.serialization2.ListSerializer;
import app.serialization2.LongStringSerializer;
import app.serialization2.MapPairRecordSerializer;
import app.serialization2.NameLongRecordSerializer;
import app.serialization2.NameRecordSerializer;
import app.serialization2.NameSerializer;
import app.serialization2.RecordSerializer;
import app.serialization2.SessionDataSerializer;
import app.serialization2.SetHolder2Serializer;
import app.serialization2.SetHolderRecordSerializer;
import app.serialization2.SetHolderSerializer;
import app.serialization2.SetHolderSerializer2;
import app.serialization2.StampedFilterRecordSerializer;
import app.serialization2.StampedPayloadSerializer;
import app.serialization2.StampedRefNameRecordSerializer;
import app.serialization2.StampedRefRecordSerializer;
import app.serialization2.StampedRefSetNameRecordSerializer;
import app.serialization2.StampedRefSetRecordSerializer;
import app.serialization2.StampedSetPayloadSerializer;
import app.serialization2.StampedSetRecordSerializer;
import app.serialization2.StringValueSerializer;
import app.serialization2.EntrySerializer;

import app.serialization.catalog.QualityOfServiceSerializer;

import kryo.serializers.ClassSetSerializer;

import app.clientsession.SubscriptionTarget;

import serializers.TraceSerializer;

import com.esotericsoftware.kryo.Kryo;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.ImmutableIntArray;
import com.google.inject.Inject;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.HashMap;
import java.util.HashSet;

import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Provides a Kryo instance.
 */
@Singleton
public class KryoProvider implements Provider<Object> {

    /**
     * Provider rather than a ready serializer: createKryo calls get on it once per build and
     * registers the result for tracing.FileSeltaZa under 10001, so each Kryo gets whatever
     * instance the provider yields at that moment.
     */
    @NotNull
    private final Provider<TraceSerializer> traceSerializerProvider;

    /**
     * Registered for publish.TalneMexRequest under 249; this one injected instance is handed to
     * every Kryo the provider creates.
     */
    @NotNull
    private final TalneMexSerializer talneMexSerializer;

    /**
     * Registered for publish.BatchedPublishRequest under 250, as the same instance in every Kryo
     * built here.
     */
    @NotNull
    private final BatchedPublishSerializer batchedPublishSerializer;

    /**
     * Registered for replication.queue.QueueAddRequest under 244; shared by all Kryo instances
     * from this provider.
     */
    @NotNull
    private final SubscriptionFlagsSerializer subscriptionFlagsSerializer;

    /**
     * Registered for replication.queue.QueueBatchedAddRequest under 245; the same object is reused
     * across builds.
     */
    @NotNull
    private final SharedSubscriptionSerializer sharedSubscriptionSerializer;

    /**
     * Registered for replication.queue.QueueAddReplicationRequest under 246; one instance for
     * every Kryo built.
     */
    @NotNull
    private final TelmeLinSerializer telmeLinSerializer;

    /**
     * Registered for replication.queue.QueueBatchedAddReplicationRequest under 247, shared across
     * builds like the other injected serializers.
     */
    @NotNull
    private final SubscriptionSerializer subscriptionSerializer;

    /**
     * The imported app.serialization.PublishMessageSerializer, registered for
     * replication.queue.SharedQueueAddReplicationRequest under 248. It is a different type from
     * the catalog serializer held in publishSerializer and from
     * serialization.PublishMessageSerializer used for PublishPacket2.
     */
    @NotNull
    private final PublishMessageSerializer publishMessageSerializer;

    /**
     * Registered for replication.queue.QueueReplicateAllRequest under 251. That class is separate
     * from replication.wrapper.QueueReplicateAllRequest, which gets its own serializer under 195.
     */
    @NotNull
    private final ListHolderSerializer listHolderSerializer;

    /**
     * Registered for telmelin.TelmeLinAddRequest under 252. That call comes after the class was
     * already registered under 107, and it decides how the class is written.
     */
    @NotNull
    private final EntrySerializer taskQueue;

    /**
     * Registered for telmelin.TelmeLinReplicateAddRequest under 253, which takes over from the
     * earlier registration under 108 for writing.
     */
    @NotNull
    private final RecordSerializer recordSerializer;

    /**
     * Registered for telmelin.TelmeLinPutAllRequest under 254; this is a different class from
     * zalsafen.TelmeLinPutAllRequest and TelmeLinPutAllRequest44.
     */
    @NotNull
    private final ListSerializer listSerializer;

    /**
     * Registered for replication.queue.NewMessagesRequest under 255.
     */
    @NotNull
    private final IntArraySerializer intArraySerializer;

    /**
     * Registered for replication.queue.PublishMessageList under 256.
     */
    @NotNull
    private final NullableListSerializer nullableListSerializer;

    /**
     * Registered for replication.queue.SharedMessagesRequest under 257.
     */
    @NotNull
    private final TokenSerializer tokenSerializer;

    /**
     * Written fully qualified because another ServerInfoSerializer name may be in scope;
     * registered for replication.queue.InflightMessagesRequest under 258.
     */
    @NotNull
    private final app.serialization.ServerInfoSerializer serverInfoSerializer;

    /**
     * Registered for clientqueue.ResultList under 259, the highest ID below the 10000 range.
     */
    @NotNull
    private final EntryListSerializer entryListSerializer;

    /**
     * Never registered directly. It is only passed into the ClientStateMapSerializer built for
     * ChunkedSessionsMapResponse under 188. The full package name keeps it apart from the imported
     * app.serialization.PublishMessageSerializer.
     */
    @NotNull
    private final app.serialization.catalog.PublishMessageSerializer publishSerializer;

    /**
     * Not registered itself; it goes into the constructors of two other serializers. It is the
     * same type as, but a different instance from, the codec2.TimestampSerializer created per
     * build for ConnectionData under 136.
     */
    @NotNull
    private final TimestampSerializer timestampSerializer;



    /**
     * Only stores the injected serializers and does no Kryo work. Nothing is registered until
     * createKryo runs, so building the provider is cheap, and the injected objects are fixed for
     * the provider's lifetime.
     */
    @Inject
    @VisibleForTesting
    public KryoProvider(@NotNull final Provider<TraceSerializer> traceSerializerProvider,
                 @NotNull final TalneMexSerializer talneMexSerializer,
                 @NotNull final BatchedPublishSerializer batchedPublishSerializer,
                 @NotNull final SubscriptionFlagsSerializer subscriptionFlagsSerializer,
                 @NotNull final SharedSubscriptionSerializer sharedSubscriptionSerializer,
                 @NotNull final TelmeLinSerializer telmeLinSerializer,
                 @NotNull final SubscriptionSerializer subscriptionSerializer,
                 @NotNull final PublishMessageSerializer publishMessageSerializer,
                 @NotNull final ListHolderSerializer listHolderSerializer,
                 @NotNull final EntrySerializer taskQueue,
                 @NotNull final RecordSerializer recordSerializer,
                 @NotNull final ListSerializer listSerializer,
                 @NotNull final IntArraySerializer intArraySerializer,
                 @NotNull final NullableListSerializer nullableListSerializer,
                 @NotNull final TokenSerializer tokenSerializer,
                 @NotNull final app.serialization.ServerInfoSerializer serverInfoSerializer,
                 @NotNull final EntryListSerializer entryListSerializer,
                 @NotNull final app.serialization.catalog.PublishMessageSerializer publishSerializer,
                 @NotNull final TimestampSerializer timestampSerializer) {

        this.traceSerializerProvider = traceSerializerProvider;
        this.talneMexSerializer = talneMexSerializer;
        this.batchedPublishSerializer = batchedPublishSerializer;
        this.subscriptionFlagsSerializer = subscriptionFlagsSerializer;
        this.sharedSubscriptionSerializer = sharedSubscriptionSerializer;
        this.telmeLinSerializer = telmeLinSerializer;
        this.subscriptionSerializer = subscriptionSerializer;
        this.publishMessageSerializer = publishMessageSerializer;
        this.listHolderSerializer = listHolderSerializer;
        this.taskQueue = taskQueue;
        this.recordSerializer = recordSerializer;
        this.listSerializer = listSerializer;
        this.intArraySerializer = intArraySerializer;
        this.nullableListSerializer = nullableListSerializer;
        this.tokenSerializer = tokenSerializer;
        this.serverInfoSerializer = serverInfoSerializer;
        this.entryListSerializer = entryListSerializer;
        this.publishSerializer = publishSerializer;
        this.timestampSerializer = timestampSerializer;
    }

    /**
     * Each call returns a new, unconfigured codec.KryoFactory, which is a Kryo since it is
     * returned as one. createKryo calls this once per build and applies every setting and
     * registration to the result.
     */
    @NotNull
    public Kryo newKryo() {
        return new codec.KryoFactory();
    }

    /**
     * Builds one fully configured Kryo. The explicit ID given to each register call is what
     * identifies a class in the serialized data. Calls need not run in ascending ID order (186
     * sits between 100 and 101, and 180 to 183 come after 163). Position matters only where a
     * class is registered twice, because then the later call decides the ID and serializer used
     * for writing.
     */
    @NotNull
    public Kryo createKryo() {
        // A new Kryo per call, so registrations from one build never leak into another.
        // Serializers created with new below are likewise private to this build.
        final Kryo kryo = newKryo();
        // do not use object graphs.
        kryo.setReferences(false);
        // HashMap and HashSet are registered without a serializer, so Kryo picks one through its
        // default-serializer lookup for those types. Only the ID is fixed here.
        kryo.register(HashMap.class, 12);
        kryo.register(HashSet.class, 13);
        // This type, and the others registered with SingletonSerializer and an INSTANCE constant, is
        // given a serializer built around that shared constant rather than around a new object.
        kryo.register(cluster3.ReplicationFinishedRequest.class, new SingletonSerializer(cluster3.ReplicationFinishedRequest.INSTANCE), 14);
        // ImmutablePair is registered with a serializer of its own instead of relying on Kryo's
        // default choice.
        kryo.register(ImmutablePair.class, new ImmutablePairSerializer(), 15);

        // codec2.QosSerializer handles qos.Qos under 16; each register call below binds one class
        // to one serializer instance and one ID.
        kryo.register(qos.Qos.class, new QosSerializer(), 16);
        // The two publish packet classes share the serializer type but get separate instances.
        // publish.PublishMessage under 225 receives a third StoredPublishSerializer.
        kryo.register(ImmutablePublishPacket.class, new serialization.StoredPublishSerializer(), 17);
        kryo.register(ImmutablePublishPacketAlt.class, new serialization.StoredPublishSerializer(), 18);
        kryo.register(puback.PubAckMessage.class, new publishcodec.PubAckSerializer(), 19);

        kryo.register(item.Item.class, new codec2.ItemSerializer(), 20);
        kryo.register(protocol.Protocol.class, new queuecodec.ProtocolMessageSerializer(), 21);

        kryo.register(pubcomp.PubCompMessage.class, new codec2.SessionSerializer(), 22);

        // The SubscriptionOptionsSerializer from codec.kryo.topic is distinct from
        // serialization.SubscriptionOptionsSerializer used later for TalneMexRequestView.
        kryo.register(app.client.Subscription.class, new codec.kryo.topic.SubscriptionOptionsSerializer(), 23);

        kryo.register(client.ClientRef.class, new PropertyMapSerializer(), 24);
        kryo.register(telmelin.TelmeLinGetRequest.class, new NameSerializer(), 25);

        kryo.register(telmelin.TelmeLinRemoveRequest.class, new LongStringSerializer(), 26);
        kryo.register(telmelin.TelmeLinReplicateRemoveRequest.class, new KeyedSerializer(), 27);

        // message.Metadata is registered again under 106 further down with another
        // StoredMessageSerializer. By the rule described at TelmeLinAddRequest, that later call,
        // not this one, sets the ID used when writing.
        kryo.register(message.Metadata.class, new StoredMessageSerializer(), 28);

        kryo.register(cluster3.ClusterStateRequest.class, new LevelRecordSerializer(), 29);
        kryo.register(cluster3.ClusterStateNotification.class, new codec.PairSerializer(), 30);

        // zalsafen.TelmeLinPutAllRequest44 is a class of its own, so this does not collide with
        // zalsafen.TelmeLinPutAllRequest under 226 or telmelin.TelmeLinPutAllRequest under 254.
        kryo.register(zalsafen.TelmeLinPutAllRequest44.class, new codec.entry.SetHolderSerializer(), 31);

        kryo.register(cluster4.ClusterNodeState.class, new QualityOfServiceSerializer(), 32);

        // Uses the imported codec2.EnumSerializer; membership.Membership2.State under 61 uses
        // codec.EnumSerializer, a different type with the same simple name.
        kryo.register(responses.ResponseStatus.class, new EnumSerializer(), 33);
        kryo.register(responses.ResponseMessage.class, new codec.ResponseMessageSerializer(), 34);

        // The V43 client-session requests are registered here and in the 99 to 100 and 186 group;
        // the 44 variants use IDs 203 and 211 to 214.
        kryo.register(replication.clientsession.ClientSessionGetRequestV43.class, new codec.entry.FlaggedNameSerializer(), 35);
        kryo.register(session.request.ClientConnectedBasicRequest.class, new SessionDataSerializer(), 36);
        kryo.register(session.request.ClientDisconnectedRequest.class, new ExpiryInfoSerializer(), 37);
        kryo.register(subscription.ClientSessionSubscriptionGetRequest.class, new NameRecordSerializer(), 38);

        kryo.register(app.items.ItemSetHolder.class, new codec.kryo.topic.SetHolderSerializer(), 39);
        kryo.register(subscription.ClientSessionSubscriptionAddRequest.class, new StampedPayloadSerializer(), 40);

        // The subscription request family runs from 38 to 46. Each class has its own ID, so adding
        // or removing one must not shift the numbers of the others.
        kryo.register(subscription.ClientSessionSubscriptionRemoveRequest.class, new StampedFilterRecordSerializer(), 41);
        kryo.register(subscription.ClientSessionSubscriptionAddReplicationRequest.class, new app.serialization2.StampedRefPayloadSerializer(), 42);
        kryo.register(subscription.ClientSessionSubscriptionRemoveReplicationRequest.class, new StampedRefRecordSerializer(), 43);
        kryo.register(subscription.ClientSessionSubscriptionRemoveAllReplicationRequest.class, new StampedRefNameRecordSerializer(), 44);
        kryo.register(subscription.ClientSessionSubscriptionReplicationRequest.class, new StampedRefSetNameRecordSerializer(), 45);
        // Plain class name because SetHolderSerializer is imported from app.serialization2. Other
        // SetHolderSerializer types used in this method are written with their package to keep
        // them apart.
        kryo.register(subscription.ClientSessionSubscriptionReplicateAllRequest.class, new SetHolderSerializer(), 46);

        // The topic tree requests occupy 47 to 50, and the batched forms use 77, 78, 83 and 84.
        kryo.register(app.topictree.TopicTreeAddRequest.class, new kryo.serializers.ComplexEntrySerializer(), 47);
        kryo.register(app.topictree.TopicTreeReplicateAddRequest.class, new kryo.serializers.FlaggedEntrySerializer(), 48);
        kryo.register(app.topictree.TopicTreeRemoveRequest.class, new kryo.serializers.QuadStringSerializer(), 49);
        kryo.register(app.topictree.TopicTreeReplicateRemoveRequest.class, new kryo.serializers.OptionalQuadStringSerializer(), 50);

        kryo.register(topic.ExtendedTopicInfo.class, new codec.kryo.topic.ExtendedTopicInfoSerializer(), 51);
        kryo.register(app.subscription.convert.SubscriptionSet.class, new kryo.wrapper.ImmutableSetWrapperSerializer(), 52);


        kryo.register(topictree2.TopicTreeGetRequest.class, new serialization2.StringPairSerializer(), 53);
        kryo.register(TopicTreeReplicateSegmentRequest.class, new ClassSetSerializer(), 54);

        kryo.register(tree.NamedMap.class, new kryo.serializers.NamedMapSerializer(), 55);

        kryo.register(ClientTakeoverRequest.class, new NameLongRecordSerializer(), 56);
        kryo.register(cluster3.NodeInformationRequest.class, new codec.StringPairSerializer(), 57);

        // Binds the exact abstract Guava types to IDs. The addDefaultSerializer calls near the end
        // give the same serializer types to their subclasses.
        kryo.register(ImmutableSet.class, new codec.ImmutableSetSerializer(), 58);
        kryo.register(ImmutableMap.class, new codec.ImmutableMapSerializer(), 59);
        kryo.register(ImmutableList.class, new codec.ImmutableListSerializer(), 60);

        // codec.EnumSerializer, not the imported codec2 one used for ResponseStatus under 33.
        kryo.register(membership.Membership2.State.class, new codec.EnumSerializer(), 61);
        kryo.register(membership.ClusterView.Entry.class, new ClusterViewSerializer(), 62);
        kryo.register(cluster3.ClusterContextRequest.class, new MapPairRecordSerializer(), 63);

        //serializer metrics
        kryo.register(com.codahale.metrics.Counter.class, new metricscodec.CounterMetricSerializer(), 66);
        // Dropwizard metric types. Each gets a dedicated serializer from metricscodec rather than
        // Kryo's default choice.
        kryo.register(com.codahale.metrics.Meter.class, new metricscodec.MeterSerializer(), 67);
        kryo.register(com.codahale.metrics.Timer.class, new metricscodec.TimerSerializer(), 68);
        kryo.register(com.codahale.metrics.Histogram.class, new metricscodec.HistogramSerializer(), 69);

        // Registered under 73; the next registration uses 75.
        kryo.register(clientconfig.ClientConfig.class, new app.serialization.catalog.ClientConfigSerializer(), 73);

        kryo.register(subscription.ClientSessionSubscriptionBatchedAddRequest.class, new StampedSetPayloadSerializer(), 75);
        kryo.register(subscription.ClientSessionSubscriptionBatchedAddReplicationRequest.class, new app.serialization2.StampedRefSetPayloadSerializer(), 76);

        kryo.register(app.topictree.TopicTreeBatchedRemoveRequest.class, new kryo.serializers.TaggedValidatedListSerializer(), 77);
        kryo.register(app.topictree.TopicTreeReplicateBatchedRemoveRequest.class, new kryo.serializers.ValidatedListHolderSerializer(), 78);

        kryo.register(session.request.ForceClientDisconnectRequest.class, new DescriptorRecordSerializer(), 79);

        kryo.register(subscription.ClientSessionSubscriptionBatchedRemoveRequest.class, new StampedSetRecordSerializer(), 80);
        kryo.register(subscription.ClientSessionSubscriptionBatchedRemoveReplicationRequest.class, new StampedRefSetRecordSerializer(), 81);

        kryo.register(SubscriptionTarget.class, new codec.kryo.topic.SubscriptionEntrySerializer(), 82);


        kryo.register(app.topictree.TopicTreeBatchedAddRequest.class, new kryo.serializers.TaggedListSerializer(), 83);
        kryo.register(app.topictree.TopicTreeReplicateBatchedAddRequest.class, new kryo.serializers.NamedListSerializer(), 84);
        // Registered without a serializer, so Kryo's default-serializer lookup decides how
        // PublishAck is written. Only its ID is pinned.
        kryo.register(app.mqtt.response.PublishAck.class, 85);

        kryo.register(session.request.OfflineClientInformationRequest.class, new IntRecordSerializer(), 86);
        kryo.register(session.request.OnlineClientInformationRequest.class, new IntValueRecordSerializer(), 87);

        // Client information types use 86 to 98. Several serializer types here share simple names
        // with others, such as NameSerializer and RecordSerializer, so the package prefix decides
        // which one is used.
        kryo.register(clients.ClientInfoCollection.class, new app.serialization.catalog.ObjectSetSerializer(), 88);
        kryo.register(clients.ClientInfo.class, new app.serialization.catalog.TopicEntitySerializer(), 89);
        kryo.register(clients.ClientDetails.class, new app.serial.model.PairSerializer(), 90);
        kryo.register(clients.ConnectionDetails.class, new app.serial.model.RecordSerializer(), 91);
        kryo.register(clients.Config.class, new app.serial.model.ConfigSerializer(), 92);
        kryo.register(app.proxy.ByteBlock.class, new app.serial.model.ByteBlockSerializer(), 93);
        kryo.register(session.request.ClientConnectionGetRequest.class, new app.serial.model.NameSerializer(), 94);
        kryo.register(session.request.ClientSessionGetDetailRequest.class, new app.serial.model.LabelSerializer(), 95);
        kryo.register(clients.ClientDetailResult.class, new app.serial.model.WrapperSerializer(), 96);
        kryo.register(clients.ConnectionResult.class, new app.serial.model.OptionalSetSerializer(), 97);
        kryo.register(session2.SessionInfo.class, new codec.kryo.session.SessionRecordSerializer(), 98);


        kryo.register(replication.clientsession.ClientSessionReplicationRequestV43.class, new codec.entry.ComplexRecordSerializer(), 99);
        kryo.register(replication.clientsession.ClientSessionPutAllRequestV43.class, new codec.entry.NameSetSerializer(), 100);
        // ID 186 is placed with its V43 siblings at 99 and 100. Only the number matters, not its
        // place in the sequence.
        kryo.register(replication.clientsession.ClientSessionForcePutRequestV43.class, new codec.entry.TimedRecordSerializer(), 186);

        // Another constant-backed request; like ReplicationFinishedRequest, its serializer is
        // built around the shared INSTANCE.
        kryo.register(dashboard.DashboardMetricGetRequest.class, new SingletonSerializer(dashboard.DashboardMetricGetRequest.INSTANCE), 101);


        kryo.register(dashboard.metrics.MetricsHistory.class, new app.serializers.core.ContextSerializer(), 102);
        kryo.register(dashboard.metrics.CounterSample.class, new app.serializers.core.RangeSerializer(), 103);
        kryo.register(dashboard.metrics.MetricsSnapshot.class, new app.serializers.core.DetailSerializer(), 104);
        kryo.register(dashboard.metrics.DashboardEvent.class, new app.serializers.core.EventRecordSerializer(), 105);

        // Second registration of message.Metadata. Being later, it sets 106 as the ID used when
        // this class is written.
        kryo.register(message.Metadata.class, new StoredMessageSerializer(), 106);

        // TelmeLinAddRequest and TelmeLinReplicateAddRequest are registered again under 252 and
        // 253 with injected serializers. Those later calls decide how they are written.
        kryo.register(telmelin.TelmeLinAddRequest.class, new codec.entry.WrappedMessageSerializer(), 107);
        kryo.register(telmelin.TelmeLinReplicateAddRequest.class, new codec.entry.PlainEntrySerializer(), 108);
        kryo.register(publishview.TalneMexRequestView.class, new serialization.SubscriptionOptionsSerializer(), 109);
        kryo.register(publishview.BatchedPublishRequestView.class, new serialization.WrappedListSerializer(), 110);

        // The attribute store value types occupy 111 to 115, and WriteResult is under 129.
        kryo.register(attributestore.ItemBundle.class, new app.serial.core.SetHolderSerializer(), 111);
        kryo.register(attributestore.KeyedItemBundle.class, new app.serial.core.ScopedSetSerializer(), 112);
        kryo.register(attributestore.CompoundKey.class, new app.serial.core.KeyedValueSerializer(), 113);
        kryo.register(attributestore.PrimaryKey.class, new app.serial.core.TaggedFlagSerializer(), 114);
        kryo.register(attributestore.VersionedAttribute.class, new app.serial.core.TimedBlobSerializer(), 115);

        // Attribute requests take 116 to 123, with AttributeStoreIfNewerRequest added under 128.
        // Each uses its own serializer instance from app.serialization2.
        kryo.register(attribute.AttributeDeleteRequest.class, new app.serialization2.WrapperSerializer(), 116);
        kryo.register(attribute.AttributeReplicateDeleteRequest.class, new app.serialization2.TimedRefSerializer(), 117);
        kryo.register(attribute.AttributeReplicateStoreRequest.class, new app.serialization2.BytesRefSerializer(), 118);
        kryo.register(attribute.AttributeReplicationBatchedRequest.class, new app.serialization2.ReplicationBatchSerializer(), 119);
        kryo.register(attribute.AttributeReplicationRequest.class, new app.serialization2.TimedReferenceSerializer(), 120);
        kryo.register(attribute.AttributeRetrieveAttributeRequest.class, new app.serialization2.ObjectReferenceSerializer(), 121);
        kryo.register(attribute.AttributeRetrieveRequest.class, new app.serialization2.ClientReferenceSerializer(), 122);
        kryo.register(attribute.AttributeStoreRequest.class, new app.serialization2.BytesHolderSerializer(), 123);

        // Three more constant-backed requests, each tied to its INSTANCE like the earlier
        // SingletonSerializer registrations.
        kryo.register(cluster3.ClusterAllStatesRequest.class, new SingletonSerializer(cluster3.ClusterAllStatesRequest.INSTANCE), 124);
        kryo.register(dashboard.DashboardAttentionLogGetRequest.class, new SingletonSerializer(dashboard.DashboardAttentionLogGetRequest.INSTANCE), 125);
        kryo.register(telmelin.TelmeLinClearRequest.class, new SingletonSerializer(telmelin.TelmeLinClearRequest.INSTANCE), 126);

        // Written by simple name because ClientSessionSetTTLRequest is imported from
        // session.request.
        kryo.register(ClientSessionSetTTLRequest.class, new app.serialization2.SessionTtlSerializer(), 127);

        kryo.register(attribute.AttributeStoreIfNewerRequest.class, new app.serialization2.BytesWithFlagSerializer(), 128);

        kryo.register(attributestore.WriteResult.class, new app.serial.core.OptionalBlobSerializer(), 129);

        // SetHolderSerializer2, SetHolderRecordSerializer and SetHolder2Serializer are three
        // different imported types with similar names. Swapping them would change the wire format
        // of these requests.
        kryo.register(session.request.SessionsExistRequest.class, new SetHolderSerializer2(), 130);
        kryo.register(app.supervision.SupervisionBroadcastRequest.class, new codec.wrapped.IntValueSerializer(), 131);
        kryo.register(session.request.MissingSessionsRequest.class, new SetHolderRecordSerializer(), 132);
        kryo.register(app.topictree.RestoreTopicTreeRequest.class, new SetHolder2Serializer(), 133);

        kryo.register(app.mqtt.base.UserProperties2.class, new publishcodec.UserProperties2Serializer(), 134);
        kryo.register(app.userproperties.UserProperty.class, new serialization.UserPropertySerializer(), 135);
        // A new codec2.TimestampSerializer per build, unlike the injected timestampSerializer used
        // for ClientSession and ClientConnectedRequest.
        kryo.register(connection.ConnectionData.class, new codec2.TimestampSerializer(), 136);
        kryo.register(cluster.sessions.TopicSubscription.class, new codec.kryo.topic.HolderSerializer(), 137);
        kryo.register(app.topictree.TopicTreeNodes.class, new kryo.serializers.ListHolderSerializer(), 138);

        kryo.register(subscription.ClientSessionSubscriptionList.class, new codec.kryo.topic.ListHolderSerializer(), 139);
        kryo.register(topicinfo.ClientSession.class, new codec.kryo.topic.TopicInfoSerializer(), 140);
        // Queue replication wrappers and requests fill roughly 141 to 174. The versioned item
        // classes (40, 41, 42 and unsuffixed) each have their own ID and serializer, so they stay
        // distinguishable on the wire.
        kryo.register(replication.wrapper.VersionedQueueAddReplicationRequest.class, new queuecodec.VersionedQueueAddReplicationSerializer(), 141);
        kryo.register(replication.queue.PublishAvailableRequest.class, new app.serialization.ClientKeySerializer(), 142);

        kryo.register(replication.wrapper.SharedIntArrayRequestWrapper.class, new queuecodec.SharedIntArraySerializer(), 143);
        // ImmutableIntArray is a concrete Guava class, so no default serializer is added for it at
        // the end as there is for the collection types.
        kryo.register(ImmutableIntArray.class, new codec.ImmutableIntArraySerializer(), 144);
        kryo.register(replication.queue.QueueRemoveRequest.class, new app.serialization.IntValueSerializer(), 145);
        kryo.register(replication.queue.QueuePubrelRequest.class, new app.serialization.NullableCountSerializer(), 146);

        kryo.register(replication.queue.QueueRemoveReplicationRequest.class, new app.serialization.IntRefSerializer(), 147);
        kryo.register(replication.queue.QueuePubrelReplicationRequest.class, new app.serialization.ExpirableSerializer(), 148);
        kryo.register(replication.queue.QueueReadNewReplicationRequest.class, new app.serialization.ListedEntrySerializer(), 149);
        kryo.register(replication.queue.QueueClearReplicationRequest.class, new app.serialization.FlaggedRefSerializer(), 150);
        kryo.register(replication.wrapper.SharedMessagesRequestV2Wrapper.class, new queuecodec.SharedMessagesSerializer(), 151);

        // Item and request for the 40 variant, registered under 152 and 153.
        kryo.register(items.QueueReplicateAllItem40.class, new queuecodec.QueueReplicateAllItem40Serializer(), 152);
        kryo.register(replication.wrapper.QueueReplicateAllRequest40.class, new app.serializers.sdk.TopicSetSerializer(), 153);

        kryo.register(app.topictree.TopicTreeSharedSubscriberRequest.class, new kryo.serializers.TripleStringRecordSerializer(), 154);
        kryo.register(replication.queue.SharedPublishAvailableRequest.class, new app.serialization.IdentifierSerializer(), 155);
        kryo.register(replication.wrapper.SharedMessagesRequestWrapper.class, new app.serializers.sdk.TimestampedNameSerializer(), 156);

        kryo.register(subscription.ClientSessionSharedSubscriptionGetRequest.class, new app.serialization2.StringValueSerializer2(), 157);
        kryo.register(replication.queue.QueueSharedRemoveRequest.class, new app.serialization.PlainPairSerializer(), 158);
        kryo.register(replication.queue.QueueInFlightMarkerRemoveRequest.class, new app.serialization.StringPairSerializer(), 159);
        kryo.register(replication.queue.QueueSharedRemoveReplicationRequest.class, new app.serialization.RefPairAltSerializer(), 160);
        kryo.register(replication.queue.QueueRemoveInFlightMarkerReplicationRequest.class, new app.serialization.RefPairSerializer(), 161);

        kryo.register(subscription.InvalidateSharedSubscriptionCacheRequest.class, new app.serialization2.SetNameRecordSerializer(), 162);

        kryo.register(app.topictree.TopicTreeGetSubscriberRequest.class, new kryo.serializers.TripleStringSerializer(), 163);

        // IDs 180 to 183 sit out of order here. The request and result pairs for subscriber topics
        // and filters are matched by class, not by order.
        kryo.register(app.topictree.TopicTreeGetSubscriberTopicRequest.class, new kryo.serializers.StringPairEnumSerializer(), 183);
        kryo.register(app.topictree.TopicTreeSubscriberTopicResult.class, new kryo.serializers.SetBackedSerializer(), 182);

        kryo.register(app.topictree.TopicTreeGetSubscriberFilterRequest.class, new kryo.serializers.StringPairLevelSerializer(), 180);
        kryo.register(app.topictree.TopicTreeSubscriberFilterResult.class, new kryo.serializers.SetHolderSerializer(), 181);

        kryo.register(replication.queue.QueueRemoveAllQos0MessageReplicationRequest.class, new app.serialization.FlaggedObjectSerializer(), 164);

        kryo.register(common.StringPair.class, new kryo.serializers.StringPairSerializer(), 165);
        // QueueReplicateAllItem, QueueReplicateAllItem41 and the later 2 and 42 variants each need
        // a separate registration, because the class itself decides the ID.
        kryo.register(items.QueueReplicateAllItem.class, new queuecodec.QueueReplicateAllItemSerializer(), 166);
        kryo.register(items.QueueReplicateAllItem41.class, new queuecodec.QueueReplicateAllItem41Serializer(), 167);
        kryo.register(replication.wrapper.QueueReplicateAllRequest41.class, new app.serializers.sdk.FilterSetSerializer(), 168);
        kryo.register(replication.wrapper.SharedPublishAvailableRequestWrapper.class, new queuecodec.SharedPublishAvailableSerializer(), 169);

        kryo.register(items.QueueReplicateAllItem2.class, new queuecodec.QueueReplicateAllItem2Serializer(), 170);
        kryo.register(items.QueueReplicateAllItem42.class, new queuecodec.QueueReplicateAllItem42Serializer(), 171);
        kryo.register(replication.wrapper.QueueReplicateAllRequest42.class, new app.serializers.sdk.SubscriptionSetSerializer(), 172);

        kryo.register(replication.wrapper.SharedSubscriptionListRequestWrapper.class, new app.serializers.sdk.GroupSerializer(), 173);
        kryo.register(replication.wrapper.SharedQueueReplicationRequestWrapper.class, new queuecodec.SharedQueueReplicationSerializer(), 174);

        // Packet identifier state and the IxveNia requests use the app.serializers.sets group
        // under 175 to 179.
        kryo.register(app.flow.ClientPacketIds.class, new app.serializers.sets.NamedSetEntrySerializer(), 175);
        kryo.register(ixvenia.IxveNiaPollAllRequest.class, new app.serializers.sets.StringHolderSerializer(), 176);
        kryo.register(ixvenia.IxveNiaPutRequest.class, new app.serializers.sets.ReferenceHolderSerializer(), 177);
        kryo.register(ixvenia.IxveNiaReplicateAllRequest.class, new app.serializers.sets.ValueSetHolderSerializer(), 178);
        kryo.register(app.flow.PacketIdResult.class, new app.serializers.sets.NamedSetSerializer(), 179);

        // Same serializer type as SubscriptionTarget under 82, but a separate instance bound to a
        // different class.
        kryo.register(clientqueue.SubscriptionEntry.class, new codec.kryo.topic.SubscriptionEntrySerializer(), 193);
        kryo.register(clientqueue.SubscriptionGroup.class, new queuecodec.SubscriptionGroupSerializer(), 194);
        kryo.register(replication.wrapper.QueueReplicateAllRequest.class, new app.serializers.sdk.RetainedSetSerializer(), 195);
        // ID 192 is registered after 193 to 195; order among different classes has no effect.
        kryo.register(pubrel.MessageWrapper.class, new serialization.ClientSessionSerializer(), 192);

        kryo.register(common.IdList.class, new app.serializers.sdk.IdListSerializer(), 196);
        kryo.register(replication.queue.BooleanValueHolder.class, new app.serialization.BooleanValueSerializer(), 197);
        kryo.register(replication.queue.SharedSizeCollectRequest.class, new app.serialization.TopicNameSerializer(), 198);
        kryo.register(replication.queue.IntValueHolder.class, new app.serialization.CounterSerializer(), 199);

        // Both wrapper types carry queue additions; the plain and shared forms have different
        // serializers and IDs 200 and 201.
        kryo.register(replication.wrapper.QueueAddReplicationRequestWrapper.class, new queuecodec.QueueAddReplicationSerializer(), 200);
        kryo.register(replication.wrapper.SharedQueueAddReplicationRequestWrapper.class, new app.serializers.sdk.SessionStateSerializer(), 201);
        kryo.register(replication.queue.QueueRemovePublishReplicationRequest.class, new app.serialization.TimedEntrySerializer(), 202);

        kryo.register(session.request.ClientConnectedRequest44.class, new app.serialization2.SessionRecordSerializer(), 203);
        kryo.register(session.request.OperationResult.class, new app.serialization2.ConnectResultSerializer(), 204);
        // ID 217 sits beside 202 by topic, while 205 to 216 follow below.
        kryo.register(replication.queue.QueueRemovePublishBatchedReplicationRequest.class, new app.serialization.HashSetEntrySerializer(), 217);

        kryo.register(session.request.ClientSessionBatchedRequest.class, new app.serialization2.TopicListSerializer(), 205);
        kryo.register(session.request.ClientSessionMapBatch.class, new app.serialization.catalog.SubscriptionBundleSerializer(), 206);

        kryo.register(cluster.sharedsubscription.SharedSubscriptionKey.class, new codec.kryo.topic.NamedCountSerializer(), 207);
        kryo.register(cluster.sharedsubscription.SubscriptionKeySet.class, new codec.kryo.topic.StringSetHolderSerializer(), 208);
        kryo.register(subscription.SharedSubscriptionInformationBucketRequest.class, new CounterSerializer(), 209);

        kryo.register(session2.ExtendedSessionState.class, new app.serialization.catalog.MessageRecordSerializer(), 210);

        // The 44 client-session family: ForcePut 211, Get 212, PutAll 213, Replication 214. These
        // classes differ from the V43 classes in the replication.clientsession package.
        kryo.register(replication.clientsession.ClientSessionForcePutRequestV44.class, new codec.entry.KeyedRecordSerializer(), 211);
        kryo.register(session.request.ClientSessionGetRequest.class, new app.serialization2.NamedFlagSerializer(), 212);
        kryo.register(session.request.ClientSessionPutAllRequest44.class, new codec.entry.SetWrapperSerializer(), 213);
        kryo.register(session.request.ClientSessionReplicationRequest44.class, new codec.entry.ComplexRecordAltSerializer(), 214);

        kryo.register(telmelin.AllRetainedMessagesChunkResponse.class, new app.serialization2.IndexedMapSerializer(), 215);
        kryo.register(telmelin.AllRetainedMessagesChunkRequest.class, new app.serialization2.ValueSerializer(), 216);

        // Persisted client records use 218 and 219, with the collection and element types
        // registered separately.
        kryo.register(clients.PersistedClients.class, new app.serialization.catalog.ClientEntitySetSerializer(), 218);
        kryo.register(clients.PersistedClient.class, new app.serialization.catalog.ClientEntitySerializer(), 219);

        // The client event types take 220 to 223. The first serializer is in app.clientevents and
        // the others in clientevents.
        kryo.register(app.clientevents.ClientEventsAddRequest.class, new app.clientevents.ClientEventsAddRequestSerializer(), 220);
        kryo.register(app.clientevents.ClientEventsGetRequest.class, new clientevents.ClientEventsGetRequestSerializer(), 221);
        kryo.register(app.clientevents.ClientEventsGetResponse.class, new clientevents.ClientEventsGetResponseSerializer(), 222);
        kryo.register(app.clientevents.EventsResult.class, new clientevents.ClientEventsResponseSerializer(), 223);

        // default serializers for immutable collections
        kryo.addDefaultSerializer(ImmutableSet.class, new codec.ImmutableSetSerializer());
        // Default serializers also apply to subclasses, so the concrete Guava implementation
        // classes behind ImmutableSet, ImmutableMap and ImmutableList pick up these serializers.
        // The explicit registrations under 58 to 60 match only the exact abstract types.
        kryo.addDefaultSerializer(ImmutableMap.class, new codec.ImmutableMapSerializer());
        kryo.addDefaultSerializer(ImmutableList.class, new codec.ImmutableListSerializer());

        // IDs from 10001 up form a separate range. The trace serializer is fetched from the
        // provider here, once per Kryo built.
        kryo.register(tracing.FileSeltaZa.class, traceSerializerProvider.get(), 10001);
        kryo.register(seltaza.SeltaZaBroadcastRequest.class, new app.serialization.core.ListHolderSerializer(), 10002);
        kryo.register(seltaza.SeltaZaDeleteRequest.class, new app.serialization.core.StringHolderSerializer(), 10003);
        kryo.register(seltaza.SeltaZaListFilesRequest.class, new serializers.TwoStringSerializer(), 10004);
        kryo.register(state.StatusReport.class, new serializers.EntrySerializer(), 10005);
        kryo.register(seltaza.SeltaZaChunkCleanUpRequest.class, new serializers.StringValueSerializer(), 10006);
        kryo.register(seltaza.SeltaZaChunkGetRequest.class, new serializers.StringIntSerializer(), 10007);

        // License types use 10015 to 10019; LicenseInformationRequest is constant-backed through
        // SingletonSerializer.
        kryo.register(license3.LicenseCheckRequest.class, new codec.metadata.QualifiedMetadataSerializer(), 10015);
        kryo.register(license3.LicenseInformationRequest.class, new SingletonSerializer(license3.LicenseInformationRequest.INSTANCE), 10016);
        kryo.register(license3.LicenseDetails.class, new codec.metadata.MessageMetadataSerializer(), 10017);

        // Registered under 10008 to 10014 although the range after 10007 was used for licenses
        // above. The numbers are independent of where the call sits.
        kryo.register(minetra.SlidingWindowStore.class, new droppedcodec.SlidingWindowStoreSerializer(), 10008);
        kryo.register(minetra.ClientMetrics.class, new droppedcodec.ClientMetricsSerializer(), 10009);
        kryo.register(minetra.GroupMetrics.class, new droppedcodec.GroupMetricsSerializer(), 10010);
        kryo.register(brabevex.BrabeVexMetricGetRequest.class, new SingletonSerializer(brabevex.BrabeVexMetricGetRequest.INSTANCE), 10011);
        kryo.register(minetra.MetricStores.class, new droppedcodec.MetricStoresSerializer(), 10012);
        kryo.register(brabevex.BrabeVexMetricMapsGetRequest.class, new SingletonSerializer(brabevex.BrabeVexMetricMapsGetRequest.INSTANCE), 10013);
        kryo.register(brabevex.BrabeVexMetricClearRequest.class, new SingletonSerializer(brabevex.BrabeVexMetricClearRequest.INSTANCE), 10014);

        kryo.register(license3.JoinLicenseCheckRequest.class, new codec.metadata.MetadataWrapperSerializer(), 10018);
        kryo.register(CheckResult.class, new codec.metadata.FlagValueSerializer(), 10019);

        // LogRequest is bound to a typed-value serializer under 10020.
        kryo.register(request.LogRequest.class, new codec.typed.TypedValueSerializer(), 10020);

        // Cluster broadcast and extension messaging take 10021 to 10023.
        kryo.register(cluster.BroadcastMap.class, new app.cluster2.BroadcastMapSerializer(), 10021);
        kryo.register(dalsarel.ExtensionMessageSendRequest.class, new serial.cluster.ExtensionMessageSerializer(), 10022);
        kryo.register(messaging.ClusterMessage.class, new serial.cluster.ClusterMessageSerializer(), 10023);

        // Data export requests spread over 10024 to 10044. Several are constant-backed and the
        // rest carry small values such as a long or a string and an int.
        kryo.register(dataexport.DataExportTriggerRequest.class, new serial.values.LongWrapperSerializer(), 10024);
        kryo.register(dataexport.DataExportCancelRequest.class, new SingletonSerializer(dataexport.DataExportCancelRequest.INSTANCE), 10025);
        kryo.register(dataexport.FileChunkRequest.class, new serial.values.StringIntPairSerializer(), 10026);

        kryo.register(app.backup3.BackupResult.class, new app.serializers.TaggedValueSerializer(), 10027);
        kryo.register(app.backup3.BackupFileContent.class, new app.serializers.BytesHolderSerializer(), 10028);
        kryo.register(dataexport.DataExportDeleteRequest.class, new serial.values.LongValueSerializer(), 10029);

        kryo.register(dataexport.DataExportListRequest.class, new SingletonSerializer(dataexport.DataExportListRequest.INSTANCE), 10030);

        // 10032 and 10041 to 10042 are listed before 10031 and 10045; only the ID bound to each
        // class counts.
        kryo.register(app.backup3.EntryListHolder.class, new app.serializers.ListHolderSerializer(), 10032);
        kryo.register(dataexport.DataExportListInfoRequest.class, new SingletonSerializer(dataexport.DataExportListInfoRequest.INSTANCE), 10041);

        kryo.register(app.backup3.EntrySetHolder.class, new app.serializers.SetHolderSerializer(), 10042);
        kryo.register(backup3.BackupEntry.class, new app.serializers.IdentitySerializer(), 10031);
        kryo.register(backup3.BackupInformation.class, new app.serializers.MessageRecordSerializer(), 10045);

        kryo.register(dataexport.DataExportFinishedRequest.class, new serial.values.EnumLongPairSerializer(), 10033);
        // Registered under 184 and 185, back in the lower range next to the other subscription
        // types.
        kryo.register(subscription.AllSubscribersRequest.class, new app.serialization2.NamedValueSerializer(), 184);

        kryo.register(subscription.AllSubscribersResponse.class, new app.serialization2.MultiMapSerializer(), 185);

        kryo.register(session.request.AllClientSessionsChunkRequest.class, new app.serialization2.PairSerializer(), 187);
        // The one place the injected publishSerializer is used: it is handed to the serializer for
        // chunked session maps. Every Kryo from this provider therefore shares that inner
        // serializer.
        kryo.register(session.request.ChunkedSessionsMapResponse.class, new app.serialization.catalog.ClientStateMapSerializer(publishSerializer), 188);

        // Import counterparts of the export requests, under 10034 to 10036 and 10043 to 10044.
        kryo.register(dataexport.DataImportTriggerRequest.class, new SingletonSerializer(dataexport.DataImportTriggerRequest.INSTANCE), 10034);
        kryo.register(dataexport.DataImportFinishedRequest.class, new serial.codes.WrappedCodeSerializer(), 10035);
        kryo.register(dataexport.TriggerResult.class, new serial.codes.WrappedModeSerializer(), 10036);
        kryo.register(dataexport.DataImportStartRequest.class, new serial.values.StringValueSerializer(), 10043);
        kryo.register(dataexport.DataImportHolder.class, new serial.values.WrappedEnumSerializer(), 10044);


        // Connected-client checks under 189 to 191, each with a serializer from
        // app.serialization.catalog.
        kryo.register(session.request.CheckConnectedClientsRequest.class, new app.serialization.catalog.SubscriptionSetSerializer(), 189);
        kryo.register(session.request.CheckConnectedClientsAtNodeRequest.class, new app.serialization.catalog.ClientSetSerializer(), 190);
        kryo.register(session.request.ClientIdSet.class, new app.serialization.catalog.TopicSetSerializer(), 191);


        // retained2.TelmeLinSet and the bucket request use 10037 and 10038. The plain
        // IntValueSerializer here is the imported app.serialization2 type.
        kryo.register(retained2.TelmeLinSet.class, new app.serialization.extension.EntrySetSerializer(), 10037);
        kryo.register(telmelin.TelmeLinInformationBucketRequest.class, new IntValueSerializer(), 10038);

        // retained2.TelmeLin is registered again under 224 two calls later with
        // ConnectionRecordSerializer. The later call decides the ID and serializer used for
        // writing.
        kryo.register(retained2.TelmeLin.class, new app.serialization.extension.ExtensionInfoSerializer(), 10039);
        kryo.register(telmelin.TelmeLinDetailRequest.class, new StringValueSerializer(), 10040);
        // ping.PingRequest is constant-backed and uses the lower-range ID 237.
        kryo.register(ping.PingRequest.class, new SingletonSerializer(ping.PingRequest.INSTANCE), 237);

        // Second registration of retained2.TelmeLin. Being later, it replaces the 10039
        // registration for writing, so the two calls must keep this order.
        kryo.register(retained2.TelmeLin.class, new serialization.ConnectionRecordSerializer(), 224);

        // zalsafen classes under 226 to 228; zalsafen.TelmeLinPutAllRequest is separate from the
        // telmelin class of the same simple name under 254.
        kryo.register(zalsafen.TelmeLinPutAllRequest.class, new codec.entry.SetHolderAltSerializer(), 226);
        kryo.register(zalsafen.TelmeLinBase.class, new codec.entry.WrappedKeyedMessageSerializer(), 227);
        kryo.register(zalsafen.TelmeLinReplicateBase.class, new codec.entry.RefEntrySerializer(), 228);

        // timestampSerializer is the single injected instance. It is handed to both this
        // serializer and the one for ClientConnectedRequest below, so the two share it.
        kryo.register(session.ClientSession.class, new app.serialization.catalog.PublishMessageSerializer(timestampSerializer), 229);
        // The unsuffixed session request classes use 230 to 233, apart from the 44 variants under
        // 203 and 211 to 214.
        kryo.register(session.request.ClientSessionReplicationRequest.class, new app.serialization2.PublishRecordSerializer(), 230);
        kryo.register(session.request.ClientSessionPutAllRequest.class, new app.serialization2.StringSetSerializer(), 231);
        kryo.register(session.request.ClientConnectedRequest.class, new app.serialization2.ConnectionInfoSerializer(timestampSerializer), 232);
        kryo.register(session.request.ClientSessionForcePutRequest.class, new app.serialization2.SubscriptionInfoSerializer(), 233);

        // Third StoredPublishSerializer instance, here for publish.PublishMessage; 225 is placed
        // after 229 to 233 by position only.
        kryo.register(publish.PublishMessage.class, new serialization.StoredPublishSerializer(), 225);
        kryo.register(ixtador.IxtaDorPutAllRequest.class, new app.serialization2.ListHolderSerializer(), 234);
        // serialization.PublishMessageSerializer is yet another type named
        // PublishMessageSerializer, bound to message.PublishPacket2 under 235.
        kryo.register(message.PublishPacket2.class, new serialization.PublishMessageSerializer(), 235);


        kryo.register(payload.Payload.class, new codec2.PayloadSerializer(), 236);
        // app.topictree.TopicTreeGetRequest differs from topictree2.TopicTreeGetRequest under 53;
        // each has its own string pair serializer.
        kryo.register(app.topictree.TopicTreeGetRequest.class, new kryo.serializers.SwappedStringPairSerializer(), 238);
        kryo.register(app.replication.providers.SplitSubscriptions.class, new codec.kryo.topic.SetPairSerializer(), 239);

        // Cluster node requests under 240, 241 and 243, each with a single-value serializer from
        // codec.value.
        kryo.register(cluster3.IsNodeConnectedRequest.class, new codec.value.NamedValueSerializer(), 240);
        kryo.register(cluster3.LeaveReplicationInProgressRequest.class, new codec.value.TokenValueSerializer(), 241);
        kryo.register(app.topictree.TopicTreeReplicateAllRequest.class, new kryo.serializers.MapHolderSerializer(), 242);

        kryo.register(cluster3.AllowJoinRequest.class, new codec.value.StringValueSerializer(), 243);

        // From here on the serializers are the injected fields. The same instances are bound in
        // every Kryo this provider returns rather than created per build.
        kryo.register(publish.TalneMexRequest.class, talneMexSerializer, 249);
        kryo.register(publish.BatchedPublishRequest.class, batchedPublishSerializer, 250);

        // Queue request serializers 244 to 248 come from fields. Their IDs precede 249 and 250
        // above, which has no effect.
        kryo.register(replication.queue.QueueAddRequest.class, subscriptionFlagsSerializer, 244);
        kryo.register(replication.queue.QueueBatchedAddRequest.class, sharedSubscriptionSerializer, 245);
        kryo.register(replication.queue.QueueAddReplicationRequest.class, telmeLinSerializer, 246);
        kryo.register(replication.queue.QueueBatchedAddReplicationRequest.class, subscriptionSerializer, 247);
        kryo.register(replication.queue.SharedQueueAddReplicationRequest.class, publishMessageSerializer, 248);

        // Bound to replication.queue.QueueReplicateAllRequest, not to the replication.wrapper
        // class of the same simple name under 195.
        kryo.register(replication.queue.QueueReplicateAllRequest.class, listHolderSerializer, 251);


        // TelmeLinAddRequest is already registered above as 107 with another serializer.
        // Kryo keeps one registration per class for writing, so this later call decides that the
        // class is written as 252 with taskQueue. Moving this line above the first registration
        // would reverse that.
        kryo.register(telmelin.TelmeLinAddRequest.class, taskQueue, 252);
        // Same as the line above: TelmeLinReplicateAddRequest was registered as 108
        // earlier, and this later call makes 253 with recordSerializer the one used when writing.
        kryo.register(telmelin.TelmeLinReplicateAddRequest.class, recordSerializer, 253);
        // telmelin.TelmeLinPutAllRequest has no earlier registration here, so 254 is its only ID.
        kryo.register(telmelin.TelmeLinPutAllRequest.class, listSerializer, 254);

        // The last injected serializers, for queue message lookups and results, under 255 to 259.
        kryo.register(replication.queue.NewMessagesRequest.class, intArraySerializer, 255);
        kryo.register(replication.queue.PublishMessageList.class, nullableListSerializer, 256);
        kryo.register(replication.queue.SharedMessagesRequest.class, tokenSerializer, 257);
        kryo.register(replication.queue.InflightMessagesRequest.class, serverInfoSerializer, 258);
        kryo.register(clientqueue.ResultList.class, entryListSerializer, 259);
        // Returns the configured instance. Changes to it after this point are not seen by other
        // Kryo instances from this provider.
        return kryo;
    }

    /**
     * Satisfies Provider<Object>, so callers receive an Object and must cast it to Kryo. Each call
     * runs createKryo again and returns a newly configured instance, never a cached one.
     */
    @Override
    @NotNull
    public Object get() {
        return createKryo();
    }

}
