/*
 * Builds a fixed set of counters, meters, histograms and timers in a shared MetricRegistry and
 * hands the same instances to the rest of the program. The constructor is the only place metrics
 * are obtained: each field is fetched from the registry under a name, mostly from MetricNames and
 * in three cases a string literal, and each accessor returns the field it is paired with. Because
 * the registry returns the existing metric when a name is already present, code that looks up the
 * same name on the registry shares state with this class. Nothing here resets or removes a metric.
 */
package app.metrics2;

import app.cluster3.ClientQueueReplicationCounters;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Singleton;

/**
 * Marked as a singleton so injection hands every consumer the same object; the registry-backed
 * fields would be shared even with a second instance, since it would look up the same names and
 * get the same metric objects back.
 */
@Singleton
public class MetricSet {
    /**
     * The registry every metric below is registered in; it is kept so callers can reach it through
     * getRegistry for anything not held as a field here.
     */
    @NotNull
    private final MetricRegistry registry;

    /**
     * Counters hold a single long that callers raise or lower with inc and dec; there is no time
     * component, so unlike a meter a counter can track a level that falls as well as a total that
     * only grows, and it goes below zero if decremented more than incremented.
     */
    @NotNull
    private final Counter metricQ;

    @NotNull
    private final Counter metricR;

    /**
     * Meters only count upward through mark and also keep a mean rate plus one-, five- and
     * fifteen-minute exponentially weighted rates, so they report both how many events happened
     * and how often.
     */
    @NotNull
    private final Meter metricS;

    @NotNull
    private final Meter metricT;

    @NotNull
    private final Counter metricB;

    @NotNull
    private final Meter metricA;

    @NotNull
    private final Meter metricW;

    @NotNull
    private final Counter metricX;

    @NotNull
    private final Counter metricY;

    @NotNull
    private final Counter metricZ;

    @NotNull
    private final Counter metricL;

    @NotNull
    private final Meter metricK;

    @NotNull
    private final Counter metricN;

    @NotNull
    private final Meter metricM;

    @NotNull
    private final Counter metricP;

    @NotNull
    private final Meter metricO;

    @NotNull
    private final Counter metricR2;

    @NotNull
    private final Meter metricQ2;

    @NotNull
    private final Counter metricT2;

    @NotNull
    private final Meter metricS2;

    @NotNull
    private final Counter metricV;

    @NotNull
    private final Meter metricU;

    @NotNull
    private final Counter metricX2;

    @NotNull
    private final Counter metricZ2;

    @NotNull
    private final Meter metricW2;

    @NotNull
    private final Meter metricY2;

    @NotNull
    private final Counter metricAB;

    @NotNull
    private final Counter metricAD;

    @NotNull
    private final Meter metricAA;

    @NotNull
    private final Meter metricAC;

    @NotNull
    private final Counter metricD;

    @NotNull
    private final Counter metricE;

    @NotNull
    private final Counter metricI;

    @NotNull
    private final Counter metricJ;

    @NotNull
    private final Meter metricC;

    @NotNull
    private final Meter metricH;

    @NotNull
    private final Counter metricAF;

    @NotNull
    private final Counter metricAH;

    @NotNull
    private final Meter metricAE;

    @NotNull
    private final Meter metricAG;

    @NotNull
    private final Counter metricAJ;

    @NotNull
    private final Counter metricAL;

    @NotNull
    private final Meter metricAI;

    @NotNull
    private final Meter metricAK;

    @NotNull
    private final Counter metricAP;

    @NotNull
    private final Meter metricAO;

    @NotNull
    private final Counter metricAN;

    @NotNull
    private final Meter metricAM;

    @NotNull
    private final Counter metricAW;

    @NotNull
    private final Meter metricAQ;

    @NotNull
    private final Counter metricAT;

    @NotNull
    private final Meter metricAS;

    @NotNull
    private final Counter metricAU;

    @NotNull
    private final Meter metricAV;

    @NotNull
    private final Counter metricAX;

    @NotNull
    private final Counter metricAA2;

    @NotNull
    private final Counter metricAC2;

    @NotNull
    private final Counter metricAB2;

    @NotNull
    private final Counter metricAX2;

    @NotNull
    private final Counter metricAZ;

    @NotNull
    private final Counter metricAN2;

    @NotNull
    private final Counter metricAM2;

    @NotNull
    private final Counter metricAL2;

    @NotNull
    private final Counter metricAT2;

    @NotNull
    private final Counter metricCR;

    /**
     * Histograms record a distribution of long values passed to update; with the registry's
     * default reservoir the snapshot favours recent samples, so percentiles reflect roughly the
     * last few minutes rather than all history.
     */
    @NotNull
    private final Histogram metricAN3;

    @NotNull
    private final Counter metricAR;

    @NotNull
    private final Counter metricAO2;

    @NotNull
    private final Counter metricAP2;

    @NotNull
    private final Counter metricAQ2;

    /**
     * Each histogram in this run keeps its own reservoir, so samples fed to one never affect
     * another's percentiles.
     */
    @NotNull
    private final Histogram metricF2;

    @NotNull
    private final Histogram metricG2;

    @NotNull
    private final Histogram metricU3;

    @NotNull
    private final Histogram metricV3;

    @NotNull
    private final Histogram metricAF3;

    @NotNull
    private final Meter metricAG3;

    @NotNull
    private final Counter metricAS2;

    @NotNull
    private final Counter metricBY2;

    @NotNull
    private final Counter metricBB2;

    @NotNull
    private final Counter metricBF2;

    /**
     * Registered under a literal name rather than a MetricNames entry, so searching MetricNames
     * for it finds nothing and renaming entries there leaves this metric's exported name
     * unchanged.
     */
    @NotNull
    private final Meter duplicatePublishMeter;

    /**
     * Also registered under a literal name; as a counter it reports only a running total, without
     * the rates a meter would add.
     */
    @NotNull
    private final Counter payloadReferenceErrors;

    /**
     * Timers combine a meter of how often an operation ran with a histogram of how long it took;
     * callers either wrap work in the context returned by time and close it, or pass a measured
     * duration to update.
     */
    @NotNull
    private final Timer metricBP2;

    @NotNull
    private final Timer metricBQ2;

    @NotNull
    private final Timer metricBR2;

    @NotNull
    private final Timer metricBS2;

    @NotNull
    private final Timer metricBT2;

    @NotNull
    private final Timer metricBU2;

    @NotNull
    private final Timer metricBV2;

    @NotNull
    private final Timer metricBW2;

    @NotNull
    private final Timer metricBX2;

    @NotNull
    private final Timer metricBG2;

    @NotNull
    private final Meter metricBD3;

    @NotNull
    private final Meter metricBC2;

    @NotNull
    private final Meter metricBD4;

    @NotNull
    private final Counter metricBT3;

    @NotNull
    private final Counter metricAU2;

    @NotNull
    private final Counter metricAZ2;

    @NotNull
    private final Counter metricAW2;

    @NotNull
    private final Counter metricAV2;

    @NotNull
    private final Counter metricAX3;

    @NotNull
    private final Counter metricAY;

    @NotNull
    private final Counter metricBA;

    @NotNull
    private final Counter metricBB3;

    @NotNull
    private final Counter metricBC3;

    @NotNull
    private final Counter metricBD5;

    @NotNull
    private final Counter metricBE;

    @NotNull
    private final Counter metricBF3;

    @NotNull
    private final Counter metricBG3;

    @NotNull
    private final Counter metricBH;

    @NotNull
    private final Counter metricBI;

    @NotNull
    private final Counter metricBJ;

    @NotNull
    private final Counter metricBK;

    @NotNull
    private final Counter metricBL;

    @NotNull
    private final Counter metricBM;

    @NotNull
    private final Counter metricBN;

    @NotNull
    private final Counter metricBO;

    @NotNull
    private final Counter metricBP3;

    @NotNull
    private final Counter metricBQ3;

    @NotNull
    private final Counter metricBR3;

    @NotNull
    private final Counter metricBS3;

    @NotNull
    private final Counter metricBT4;

    @NotNull
    private final Counter metricBU3;

    @NotNull
    private final Counter metricBV3;

    @NotNull
    private final Counter metricBW3;

    /**
     * The third literal-named metric; its name string must not be registered elsewhere as a
     * different metric type, or the registry rejects the lookup during construction.
     */
    @NotNull
    private final Counter removeSharedPublishNotFound;

    @NotNull
    private final Counter metricCO;

    @NotNull
    private final Counter metricCZ2;

    @NotNull
    private final Counter metricDA;

    @NotNull
    private final Counter metricDB;

    @NotNull
    private final Counter metricDC;

    @NotNull
    private final Counter metricDD;

    @NotNull
    private final Counter metricDE;

    @NotNull
    private final Counter metricDG;

    @NotNull
    private final Counter metricDH;

    @NotNull
    private final Counter metricDI;

    @NotNull
    private final Counter metricDJ;

    @NotNull
    private final Counter metricDK;

    @NotNull
    private final Counter metricDL;

    @NotNull
    private final Counter metricDM;

    @NotNull
    private final Counter metricDF;

    @NotNull
    private final Counter metricDT;

    @NotNull
    private final Counter metricDV;

    @NotNull
    private final Counter metricDW;

    @NotNull
    private final Counter metricDX;

    @NotNull
    private final Counter metricDY;

    @NotNull
    private final Counter metricDZ;

    /**
     * Not fetched from the registry but built in the constructor around it, so a new one exists
     * for each MetricSet, while the plain metric fields are shared through the registry by name.
     */
    @NotNull
    private final ClientQueueReplicationCounters replicationCounters;

    @NotNull
    private final Counter connectQueueRejected;

    @NotNull
    private final Counter cursorStepsCounter;

    @NotNull
    private final Counter deadMessages;

    @NotNull
    private final Counter deadMessagesFromDeadTopic;

    @NotNull
    private final Counter deadMessagesFromDroppedTopic;

    @NotNull
    private final Counter deadMessagesFromExpiredTopic;

    @NotNull
    private final Counter deadTopicCounter;

    @NotNull
    private final Counter discardedQos0Counter;

    @NotNull
    private final Counter droppedMessagesForClients;

    @NotNull
    private final Counter droppedMessagesForConsumers;

    @NotNull
    private final Counter droppedMessagesForSharedSubscriptions;

    @NotNull
    private final Counter droppedTopicCounter;

    @NotNull
    private final Counter expiredInflightExactlyOnceMessages;

    @NotNull
    private final Counter expiredMessages;

    @NotNull
    private final Counter expiredMessagesFromDeadTopic;

    @NotNull
    private final Counter expiredMessagesFromExpiredTopic;

    @NotNull
    private final Counter expiredPubrelCounter;

    @NotNull
    private final Counter expiredTopicCounter;

    @NotNull
    private final Counter missingSessionsCounter;

    @NotNull
    private final Counter missingSharedAckCounter;

    @NotNull
    private final Counter noMatchingSubscribers;

    @NotNull
    private final Counter notCoordinatorRequests;

    @NotNull
    private final Counter notInViewRequests;

    @NotNull
    private final Counter notResponsibleCounter;

    @NotNull
    private final Counter rejectedCounter;

    @NotNull
    private final Counter rejectedStateCounter;

    /**
     * Values passed to update are stored as plain longs with no unit attached, so every caller has
     * to use one unit for the distribution to make sense.
     */
    @NotNull
    private final Histogram retainedPayloadSize;

    /**
     * Held as a counter, which can be decremented, rather than a meter, which can only be marked
     * upward.
     */
    @NotNull
    private final Counter runningReplications;

    /**
     * One of the few meters in this last group of fields, so it offers rates as well as a count.
     */
    @NotNull
    private final Meter telmeLinRate;

    @NotNull
    private final Counter unassignedPacketIdCounter;

    @NotNull
    private final Counter uncountedPublishCounter;

    /**
     * Looks up or creates each metric by name in the given registry; the registry returns the
     * existing instance when the name is already registered with the same type, so building this
     * object against a registry that already holds these names reuses their current values instead
     * of starting from zero. If a name is already bound to a different metric type, the lookup
     * throws IllegalArgumentException and construction fails.
     */
    public MetricSet(@NotNull final MetricRegistry registry) {
        this.registry = registry;

        // Created before the individual metrics and given the same registry, so it works against
        // the same store as the fields below.
        this.replicationCounters = new ClientQueueReplicationCounters(registry);

        // Each call resolves the enum entry to its string name; two entries returning the same
        // name would make two fields share one metric, and the same name requested as two
        // different types would fail here.
        metricQ = registry.counter(MetricNames.METRIC_Q.getName());
        metricR = registry.counter(MetricNames.METRIC_R.getName());
        // Meters are requested with meter rather than counter; asking for the same name through
        // the other method would throw, so the method used here fixes the type of that name for
        // the whole registry.
        metricS = registry.meter(MetricNames.METRIC_S.getName());
        metricT = registry.meter(MetricNames.METRIC_T.getName());
        metricB = registry.counter(MetricNames.METRIC_B.getName());
        metricA = registry.meter(MetricNames.METRIC_A.getName());
        metricW = registry.meter(MetricNames.METRIC_W.getName());
        metricX = registry.counter(MetricNames.METRIC_X.getName());
        metricY = registry.counter(MetricNames.METRIC_Y.getName());
        metricZ = registry.counter(MetricNames.METRIC_Z.getName());
        metricL = registry.counter(MetricNames.METRIC_L.getName());
        metricK = registry.meter(MetricNames.METRIC_K.getName());
        metricN = registry.counter(MetricNames.METRIC_N.getName());
        metricM = registry.meter(MetricNames.METRIC_M.getName());
        metricP = registry.counter(MetricNames.METRIC_P.getName());
        metricO = registry.meter(MetricNames.METRIC_O.getName());
        metricR2 = registry.counter(MetricNames.METRIC_R2.getName());
        metricQ2 = registry.meter(MetricNames.METRIC_Q2.getName());
        metricT2 = registry.counter(MetricNames.METRIC_T2.getName());
        metricS2 = registry.meter(MetricNames.METRIC_S2.getName());
        metricV = registry.counter(MetricNames.METRIC_V.getName());
        metricU = registry.meter(MetricNames.METRIC_U.getName());
        metricX2 = registry.counter(MetricNames.METRIC_X2.getName());
        metricZ2 = registry.counter(MetricNames.METRIC_Z2.getName());
        metricW2 = registry.meter(MetricNames.METRIC_W2.getName());
        metricY2 = registry.meter(MetricNames.METRIC_Y2.getName());
        metricAB = registry.counter(MetricNames.METRIC_AB.getName());
        metricAD = registry.counter(MetricNames.METRIC_AD.getName());
        metricAA = registry.meter(MetricNames.METRIC_AA.getName());
        metricAC = registry.meter(MetricNames.METRIC_AC.getName());
        metricD = registry.counter(MetricNames.METRIC_D.getName());
        metricE = registry.counter(MetricNames.METRIC_E.getName());
        metricI = registry.counter(MetricNames.METRIC_I.getName());
        metricJ = registry.counter(MetricNames.METRIC_J.getName());
        metricC = registry.meter(MetricNames.METRIC_C.getName());
        metricH = registry.meter(MetricNames.METRIC_H.getName());
        metricAF = registry.counter(MetricNames.METRIC_AF.getName());
        metricAH = registry.counter(MetricNames.METRIC_AH.getName());
        metricAE = registry.meter(MetricNames.METRIC_AE.getName());
        metricAG = registry.meter(MetricNames.METRIC_AG.getName());
        metricAJ = registry.counter(MetricNames.METRIC_AJ.getName());
        metricAL = registry.counter(MetricNames.METRIC_AL.getName());
        metricAI = registry.meter(MetricNames.METRIC_AI.getName());
        metricAK = registry.meter(MetricNames.METRIC_AK.getName());
        metricAP = registry.counter(MetricNames.METRIC_AP.getName());
        metricAO = registry.meter(MetricNames.METRIC_AO.getName());
        metricAN = registry.counter(MetricNames.METRIC_AN.getName());
        metricAM = registry.meter(MetricNames.METRIC_AM.getName());
        metricAW = registry.counter(MetricNames.METRIC_AW.getName());
        metricAQ = registry.meter(MetricNames.METRIC_AQ.getName());
        metricAT = registry.counter(MetricNames.METRIC_AT.getName());
        metricAS = registry.meter(MetricNames.METRIC_AS.getName());
        metricAU = registry.counter(MetricNames.METRIC_AU.getName());
        metricAV = registry.meter(MetricNames.METRIC_AV.getName());
        metricAX = registry.counter(MetricNames.METRIC_AX.getName());
        metricAA2 = registry.counter(MetricNames.METRIC_AA2.getName());
        metricAC2 = registry.counter(MetricNames.METRIC_AC2.getName());
        metricAB2 = registry.counter(MetricNames.METRIC_AB2.getName());
        metricAX2 = registry.counter(MetricNames.METRIC_AX2.getName());
        metricAZ = registry.counter(MetricNames.METRIC_AZ.getName());
        metricAN2 = registry.counter(MetricNames.METRIC_AN2.getName());
        metricAM2 = registry.counter(MetricNames.METRIC_AM2.getName());
        metricAL2 = registry.counter(MetricNames.METRIC_AL2.getName());
        metricAT2 = registry.counter(MetricNames.METRIC_AT2.getName());
        metricCR = registry.counter(MetricNames.METRIC_CR.getName());
        // The first histogram; the registry creates it with its default reservoir, so a histogram
        // needing a different reservoir would have to be registered under this name before this
        // constructor runs.
        metricAN3 = registry.histogram(MetricNames.METRIC_AN3.getName());
        metricAR = registry.counter(MetricNames.METRIC_AR.getName());
        metricAO2 = registry.counter(MetricNames.METRIC_AO2.getName());
        metricAP2 = registry.counter(MetricNames.METRIC_AP2.getName());
        metricAQ2 = registry.counter(MetricNames.METRIC_AQ2.getName());
        metricF2 = registry.histogram(MetricNames.METRIC_F2.getName());
        metricG2 = registry.histogram(MetricNames.METRIC_G2.getName());
        metricU3 = registry.histogram(MetricNames.METRIC_U3.getName());
        metricV3 = registry.histogram(MetricNames.METRIC_V3.getName());
        metricAF3 = registry.histogram(MetricNames.METRIC_AF3.getName());
        metricAG3 = registry.meter(MetricNames.METRIC_AG3.getName());
        metricAS2 = registry.counter(MetricNames.METRIC_AS2.getName());
        metricBY2 = registry.counter(MetricNames.METRIC_BY2.getName());
        metricBB2 = registry.counter(MetricNames.METRIC_BB2.getName());
        metricBF2 = registry.counter(MetricNames.METRIC_BF2.getName());

        // These two literal names bypass MetricNames; a typo in either would silently create a
        // new, separate metric rather than fail, because lookup by name creates whatever is
        // missing.
        duplicatePublishMeter = registry.meter("com.hivemq.internal.cluster.publish-receiver.is-duplicate.meter");
        payloadReferenceErrors = registry.counter("com.hivemq.internal.payload-reference.error");

        // Timers are created with the registry's default clock and reservoir and store durations
        // internally in nanoseconds, converting only when reported.
        metricBP2 = registry.timer(MetricNames.METRIC_BP2.getName());
        metricBQ2 = registry.timer(MetricNames.METRIC_BQ2.getName());
        metricBR2 = registry.timer(MetricNames.METRIC_BR2.getName());
        metricBS2 = registry.timer(MetricNames.METRIC_BS2.getName());
        metricBT2 = registry.timer(MetricNames.METRIC_BT2.getName());
        metricBU2 = registry.timer(MetricNames.METRIC_BU2.getName());
        metricBV2 = registry.timer(MetricNames.METRIC_BV2.getName());
        metricBW2 = registry.timer(MetricNames.METRIC_BW2.getName());
        metricBX2 = registry.timer(MetricNames.METRIC_BX2.getName());
        metricBG2 = registry.timer(MetricNames.METRIC_BG2.getName());
        metricBD3 = registry.meter(MetricNames.METRIC_BD3.getName());
        metricBC2 = registry.meter(MetricNames.METRIC_BC2.getName());
        metricBD4 = registry.meter(MetricNames.METRIC_BD4.getName());
        metricBT3 = registry.counter(MetricNames.METRIC_BT3.getName());
        metricAU2 = registry.counter(MetricNames.METRIC_AU2.getName());
        metricAZ2 = registry.counter(MetricNames.METRIC_AZ2.getName());
        metricAW2 = registry.counter(MetricNames.METRIC_AW2.getName());
        metricAV2 = registry.counter(MetricNames.METRIC_AV2.getName());
        metricAX3 = registry.counter(MetricNames.METRIC_AX3.getName());
        metricAY = registry.counter(MetricNames.METRIC_AY.getName());
        metricBA = registry.counter(MetricNames.METRIC_BA.getName());
        metricBB3 = registry.counter(MetricNames.METRIC_BB3.getName());
        metricBC3 = registry.counter(MetricNames.METRIC_BC3.getName());
        metricBD5 = registry.counter(MetricNames.METRIC_BD5.getName());
        metricBE = registry.counter(MetricNames.METRIC_BE.getName());
        metricBF3 = registry.counter(MetricNames.METRIC_BF3.getName());
        metricBG3 = registry.counter(MetricNames.METRIC_BG3.getName());
        metricBH = registry.counter(MetricNames.METRIC_BH.getName());
        metricBI = registry.counter(MetricNames.METRIC_BI.getName());
        metricBJ = registry.counter(MetricNames.METRIC_BJ.getName());
        metricBK = registry.counter(MetricNames.METRIC_BK.getName());
        metricBL = registry.counter(MetricNames.METRIC_BL.getName());
        metricBM = registry.counter(MetricNames.METRIC_BM.getName());
        metricBN = registry.counter(MetricNames.METRIC_BN.getName());
        metricBO = registry.counter(MetricNames.METRIC_BO.getName());
        metricBP3 = registry.counter(MetricNames.METRIC_BP3.getName());
        metricBQ3 = registry.counter(MetricNames.METRIC_BQ3.getName());
        metricBR3 = registry.counter(MetricNames.METRIC_BR3.getName());
        metricBS3 = registry.counter(MetricNames.METRIC_BS3.getName());
        metricBT4 = registry.counter(MetricNames.METRIC_BT4.getName());
        metricBU3 = registry.counter(MetricNames.METRIC_BU3.getName());
        metricBV3 = registry.counter(MetricNames.METRIC_BV3.getName());
        metricBW3 = registry.counter(MetricNames.METRIC_BW3.getName());
        // A literal name in the middle of the MetricNames lookups; it follows the same
        // get-or-create rule as its neighbours.
        removeSharedPublishNotFound = registry.counter("com.hivemq.internal.client-queue-local-persistence.remove-shared.publish-not-found");
        metricCO = registry.counter(MetricNames.METRIC_CO.getName());
        metricCZ2 = registry.counter(MetricNames.METRIC_CZ2.getName());
        metricDA = registry.counter(MetricNames.METRIC_DA.getName());
        metricDB = registry.counter(MetricNames.METRIC_DB.getName());
        metricDC = registry.counter(MetricNames.METRIC_DC.getName());
        metricDD = registry.counter(MetricNames.METRIC_DD.getName());
        metricDE = registry.counter(MetricNames.METRIC_DE.getName());
        metricDG = registry.counter(MetricNames.METRIC_DG.getName());
        metricDH = registry.counter(MetricNames.METRIC_DH.getName());
        metricDI = registry.counter(MetricNames.METRIC_DI.getName());
        metricDJ = registry.counter(MetricNames.METRIC_DJ.getName());
        metricDK = registry.counter(MetricNames.METRIC_DK.getName());
        metricDL = registry.counter(MetricNames.METRIC_DL.getName());
        metricDM = registry.counter(MetricNames.METRIC_DM.getName());
        metricDF = registry.counter(MetricNames.METRIC_DF.getName());
        metricDT = registry.counter(MetricNames.METRIC_DT.getName());
        metricDV = registry.counter(MetricNames.METRIC_DV.getName());
        metricDW = registry.counter(MetricNames.METRIC_DW.getName());
        metricDX = registry.counter(MetricNames.METRIC_DX.getName());
        metricDY = registry.counter(MetricNames.METRIC_DY.getName());
        metricDZ = registry.counter(MetricNames.METRIC_DZ.getName());
        // From here on the fields carry descriptive names, but registration works the same way:
        // one get-or-create lookup per field, keyed by its MetricNames entry.
        connectQueueRejected = registry.counter(MetricNames.CONNECT_QUEUE_REJECTED.getName());
        cursorStepsCounter = registry.counter(MetricNames.CURSOR_STEPS_COUNTER.getName());
        deadMessages = registry.counter(MetricNames.DEAD_MESSAGES.getName());
        deadMessagesFromDeadTopic = registry.counter(MetricNames.DEAD_MESSAGES_FROM_DEAD_TOPIC.getName());
        deadMessagesFromDroppedTopic = registry.counter(MetricNames.DEAD_MESSAGES_FROM_DROPPED_TOPIC.getName());
        deadMessagesFromExpiredTopic = registry.counter(MetricNames.DEAD_MESSAGES_FROM_EXPIRED_TOPIC.getName());
        deadTopicCounter = registry.counter(MetricNames.DEAD_TOPIC_COUNTER.getName());
        discardedQos0Counter = registry.counter(MetricNames.DISCARDED_QOS0_COUNTER.getName());
        droppedMessagesForClients = registry.counter(MetricNames.DROPPED_MESSAGES_FOR_CLIENTS.getName());
        droppedMessagesForConsumers = registry.counter(MetricNames.DROPPED_MESSAGES_FOR_CONSUMERS.getName());
        droppedMessagesForSharedSubscriptions = registry.counter(MetricNames.DROPPED_MESSAGES_FOR_SHARED_SUBSCRIPTIONS.getName());
        droppedTopicCounter = registry.counter(MetricNames.DROPPED_TOPIC_COUNTER.getName());
        expiredInflightExactlyOnceMessages = registry.counter(MetricNames.EXPIRED_INFLIGHT_EXACTLY_ONCE_MESSAGES.getName());
        expiredMessages = registry.counter(MetricNames.EXPIRED_MESSAGES.getName());
        expiredMessagesFromDeadTopic = registry.counter(MetricNames.EXPIRED_MESSAGES_FROM_DEAD_TOPIC.getName());
        expiredMessagesFromExpiredTopic = registry.counter(MetricNames.EXPIRED_MESSAGES_FROM_EXPIRED_TOPIC.getName());
        expiredPubrelCounter = registry.counter(MetricNames.EXPIRED_PUBREL_COUNTER.getName());
        expiredTopicCounter = registry.counter(MetricNames.EXPIRED_TOPIC_COUNTER.getName());
        missingSessionsCounter = registry.counter(MetricNames.MISSING_SESSIONS_COUNTER.getName());
        missingSharedAckCounter = registry.counter(MetricNames.MISSING_SHARED_ACK_COUNTER.getName());
        noMatchingSubscribers = registry.counter(MetricNames.NO_MATCHING_SUBSCRIBERS.getName());
        notCoordinatorRequests = registry.counter(MetricNames.NOT_COORDINATOR_REQUESTS.getName());
        notInViewRequests = registry.counter(MetricNames.NOT_IN_VIEW_REQUESTS.getName());
        notResponsibleCounter = registry.counter(MetricNames.NOT_RESPONSIBLE_COUNTER.getName());
        rejectedCounter = registry.counter(MetricNames.REJECTED_COUNTER.getName());
        rejectedStateCounter = registry.counter(MetricNames.REJECTED_STATE_COUNTER.getName());
        // A histogram registered among counters; the method chosen here must match how any other
        // code asks for this name, or one side throws.
        retainedPayloadSize = registry.histogram(MetricNames.RETAINED_PAYLOAD_SIZE.getName());
        runningReplications = registry.counter(MetricNames.RUNNING_REPLICATIONS.getName());
        telmeLinRate = registry.meter(MetricNames.TELME_LIN_RATE.getName());
        unassignedPacketIdCounter = registry.counter(MetricNames.UNASSIGNED_PACKET_ID_COUNTER.getName());
        uncountedPublishCounter = registry.counter(MetricNames.UNCOUNTED_PUBLISH_COUNTER.getName());
    }

    /**
     * Exposes the backing registry so code can register or read metrics that have no field here;
     * anything registered through it appears alongside the metrics below.
     */
    @NotNull
    public MetricRegistry getRegistry() {
        return registry;
    }

    /**
     * Returns the stored instance, not a copy, so every caller increments the same counter and
     * anything reading the registry sees the combined total.
     */
    @NotNull
    public Counter getMetricQ() {
        return metricQ;
    }

    @NotNull
    public Counter getMetricR() {
        return metricR;
    }

    /**
     * Returns the shared meter; each mark from any caller adds to the same count and the same
     * rates.
     */
    @NotNull
    public Meter getMetricS() {
        return metricS;
    }

    @NotNull
    public Meter getMetricT() {
        return metricT;
    }

    @NotNull
    public Meter getMetricA() {
        return metricA;
    }

    @NotNull
    public Counter getMetricB() {
        return metricB;
    }

    @NotNull
    public Meter getMetricW() {
        return metricW;
    }

    @NotNull
    public Counter getMetricX() {
        return metricX;
    }

    @NotNull
    public Counter getMetricY() {
        return metricY;
    }

    @NotNull
    public Counter getMetricZ() {
        return metricZ;
    }

    @NotNull
    public Meter getMetricK() {
        return metricK;
    }

    @NotNull
    public Counter getMetricL() {
        return metricL;
    }

    @NotNull
    public Meter getMetricM() {
        return metricM;
    }

    @NotNull
    public Counter getMetricN() {
        return metricN;
    }

    @NotNull
    public Meter getMetricO() {
        return metricO;
    }

    @NotNull
    public Counter getMetricP() {
        return metricP;
    }

    @NotNull
    public Meter getMetricQ2() {
        return metricQ2;
    }

    @NotNull
    public Counter getMetricR2() {
        return metricR2;
    }

    @NotNull
    public Meter getMetricS2() {
        return metricS2;
    }

    @NotNull
    public Counter getMetricT2() {
        return metricT2;
    }

    @NotNull
    public Meter getMetricU() {
        return metricU;
    }

    @NotNull
    public Counter getMetricV() {
        return metricV;
    }

    @NotNull
    public Meter getMetricW2() {
        return metricW2;
    }

    @NotNull
    public Counter getMetricX2() {
        return metricX2;
    }

    @NotNull
    public Meter getMetricY2() {
        return metricY2;
    }

    @NotNull
    public Counter getMetricZ2() {
        return metricZ2;
    }

    @NotNull
    public Meter getMetricAA() {
        return metricAA;
    }

    @NotNull
    public Counter getMetricAB() {
        return metricAB;
    }

    @NotNull
    public Meter getMetricAC() {
        return metricAC;
    }

    @NotNull
    public Counter getMetricAD() {
        return metricAD;
    }

    @NotNull
    public Meter getMetricC() {
        return metricC;
    }

    @NotNull
    public Counter getMetricD() {
        return metricD;
    }

    @NotNull
    public Counter getMetricE() {
        return metricE;
    }

    @NotNull
    public Meter getMetricH() {
        return metricH;
    }

    @NotNull
    public Counter getMetricI() {
        return metricI;
    }

    @NotNull
    public Counter getMetricJ() {
        return metricJ;
    }

    @NotNull
    public Meter getMetricAE() {
        return metricAE;
    }

    @NotNull
    public Counter getMetricAF() {
        return metricAF;
    }

    @NotNull
    public Meter getMetricAG() {
        return metricAG;
    }

    @NotNull
    public Counter getMetricAH() {
        return metricAH;
    }

    @NotNull
    public Meter getMetricAI() {
        return metricAI;
    }

    @NotNull
    public Counter getMetricAJ() {
        return metricAJ;
    }

    @NotNull
    public Meter getMetricAK() {
        return metricAK;
    }

    @NotNull
    public Counter getMetricAL() {
        return metricAL;
    }

    @NotNull
    public Meter getMetricAO() {
        return metricAO;
    }

    @NotNull
    public Counter getMetricAP() {
        return metricAP;
    }

    @NotNull
    public Meter getMetricAM() {
        return metricAM;
    }

    @NotNull
    public Counter getMetricAN() {
        return metricAN;
    }

    @NotNull
    public Meter getMetricAQ() {
        return metricAQ;
    }

    @NotNull
    public Counter getMetricAW() {
        return metricAW;
    }

    @NotNull
    public Meter getMetricAS() {
        return metricAS;
    }

    @NotNull
    public Counter getMetricAT() {
        return metricAT;
    }

    @NotNull
    public Meter getMetricAV() {
        return metricAV;
    }

    @NotNull
    public Counter getMetricAU() {
        return metricAU;
    }

    @NotNull
    public Counter getMetricAX() {
        return metricAX;
    }

    @NotNull
    public Counter getMetricAA2() {
        return metricAA2;
    }

    @NotNull
    public Counter getMetricAC2() {
        return metricAC2;
    }

    @NotNull
    public Counter getMetricAZ() {
        return metricAZ;
    }

    @NotNull
    public Counter getMetricAB2() {
        return metricAB2;
    }

    @NotNull
    public Counter getMetricAX2() {
        return metricAX2;
    }

    @NotNull
    public Counter getMetricAM2() {
        return metricAM2;
    }

    @NotNull
    public Counter getMetricAT2() {
        return metricAT2;
    }

    @NotNull
    public Counter getMetricCR() {
        return metricCR;
    }

    /**
     * Returns the shared histogram; all callers feed one distribution, so mixing values of
     * different units through it would blur its percentiles.
     */
    @NotNull
    public Histogram getMetricAN3() {
        return metricAN3;
    }

    @NotNull
    public Histogram getMetricU3() {
        return metricU3;
    }

    /**
     * Histogram example: updates of 100, 200 and 300 give a count of 3, a minimum of 100, a
     * maximum of 300 and a median of 200.
     */
    @NotNull
    public Histogram getMetricV3() {
        return metricV3;
    }

    @NotNull
    public Histogram getMetricF2() {
        return metricF2;
    }

    @NotNull
    public Histogram getMetricG2() {
        return metricG2;
    }

    @NotNull
    public Histogram getMetricAF3() {
        return metricAF3;
    }

    /**
     * Meter example: marking it 60 times evenly over one minute yields a count of 60 and a mean
     * rate close to one per second, while the one-minute rate catches up more slowly because it is
     * exponentially weighted and ticks every five seconds.
     */
    @NotNull
    public Meter getMetricAG3() {
        return metricAG3;
    }

    @NotNull
    public Counter getMetricAS2() {
        return metricAS2;
    }

    @NotNull
    public Meter getMetricBD3() {
        return metricBD3;
    }

    /**
     * Returns the shared timer; a context obtained from time records nothing until it is stopped
     * or closed, so the duration is added only at that point.
     */
    @NotNull
    public Timer getMetricBP2() {
        return metricBP2;
    }

    @NotNull
    public Timer getMetricBQ2() {
        return metricBQ2;
    }

    @NotNull
    public Timer getMetricBR2() {
        return metricBR2;
    }

    /**
     * Timer example: three timed runs of 10, 20 and 30 milliseconds give a count of 3 and a mean
     * of 20 milliseconds, while the meter side reports how often those runs happened.
     */
    @NotNull
    public Timer getMetricBS2() {
        return metricBS2;
    }

    @NotNull
    public Timer getMetricBU2() {
        return metricBU2;
    }

    @NotNull
    public Timer getMetricBV2() {
        return metricBV2;
    }

    @NotNull
    public Timer getMetricBW2() {
        return metricBW2;
    }

    @NotNull
    public Timer getMetricBX2() {
        return metricBX2;
    }

    @NotNull
    public Timer getMetricBG2() {
        return metricBG2;
    }

    /**
     * Counter example: after inc(5) and dec(2) from different callers the counter reports 3,
     * because every caller holds the same object.
     */
    @NotNull
    public Counter getMetricBY2() {
        return metricBY2;
    }

    @NotNull
    public Counter getMetricBB2() {
        return metricBB2;
    }

    @NotNull
    public Counter getMetricBF2() {
        return metricBF2;
    }

    @NotNull
    public Meter getMetricBC2() {
        return metricBC2;
    }

    @NotNull
    public Meter getMetricBD4() {
        return metricBD4;
    }

    /**
     * Gives access to the meter registered under a literal name; code that looks that name up on
     * the registry directly gets this same meter.
     */
    @NotNull
    public Meter getDuplicatePublishMeter() {
        return duplicatePublishMeter;
    }

    /**
     * No reset is offered here, so the value accumulates for as long as the registry holds this
     * counter.
     */
    @NotNull
    public Counter getPayloadReferenceErrors() {
        return payloadReferenceErrors;
    }

    @NotNull
    public Timer getMetricBT2() {
        return metricBT2;
    }

    @NotNull
    public Counter getMetricBT3() {
        return metricBT3;
    }

    @NotNull
    public Counter getMetricAU2() {
        return metricAU2;
    }

    @NotNull
    public Counter getMetricAV2() {
        return metricAV2;
    }

    @NotNull
    public Counter getMetricAW2() {
        return metricAW2;
    }

    @NotNull
    public Counter getMetricAX3() {
        return metricAX3;
    }

    @NotNull
    public Counter getMetricAY() {
        return metricAY;
    }

    @NotNull
    public Counter getMetricAR() {
        return metricAR;
    }

    @NotNull
    public Counter getMetricAO2() {
        return metricAO2;
    }

    @NotNull
    public Counter getMetricAP2() {
        return metricAP2;
    }

    @NotNull
    public Counter getMetricAQ2() {
        return metricAQ2;
    }

    @NotNull
    public Counter getMetricAN2() {
        return metricAN2;
    }

    @NotNull
    public Counter getMetricAL2() {
        return metricAL2;
    }

    @NotNull
    public Counter getMetricAZ2() {
        return metricAZ2;
    }

    @NotNull
    public Counter getMetricBA() {
        return metricBA;
    }

    @NotNull
    public Counter getMetricBB3() {
        return metricBB3;
    }

    @NotNull
    public Counter getMetricBC3() {
        return metricBC3;
    }

    @NotNull
    public Counter getMetricBD5() {
        return metricBD5;
    }

    @NotNull
    public Counter getMetricBE() {
        return metricBE;
    }

    @NotNull
    public Counter getMetricBF3() {
        return metricBF3;
    }

    @NotNull
    public Counter getMetricBG3() {
        return metricBG3;
    }

    @NotNull
    public Counter getMetricBH() {
        return metricBH;
    }

    @NotNull
    public Counter getMetricBI() {
        return metricBI;
    }

    @NotNull
    public Counter getMetricBJ() {
        return metricBJ;
    }

    @NotNull
    public Counter getMetricBK() {
        return metricBK;
    }

    @NotNull
    public Counter getMetricBL() {
        return metricBL;
    }

    @NotNull
    public Counter getMetricBM() {
        return metricBM;
    }

    @NotNull
    public Counter getMetricBN() {
        return metricBN;
    }

    @NotNull
    public Counter getMetricBO() {
        return metricBO;
    }

    @NotNull
    public Counter getMetricBP3() {
        return metricBP3;
    }

    @NotNull
    public Counter getMetricBQ3() {
        return metricBQ3;
    }

    @NotNull
    public Counter getMetricBR3() {
        return metricBR3;
    }

    @NotNull
    public Counter getMetricBS3() {
        return metricBS3;
    }

    @NotNull
    public Counter getMetricBT4() {
        return metricBT4;
    }

    @NotNull
    public Counter getMetricBU3() {
        return metricBU3;
    }

    @NotNull
    public Counter getMetricBV3() {
        return metricBV3;
    }

    @NotNull
    public Counter getMetricBW3() {
        return metricBW3;
    }

    /**
     * Returns the counter registered under a literal name; it is the same object any direct
     * registry lookup of that string returns.
     */
    @NotNull
    public Counter getRemoveSharedPublishNotFound() {
        return removeSharedPublishNotFound;
    }

    /**
     * Returns the helper built in the constructor; unlike the metric fields, this object belongs
     * to this instance rather than being looked up by name.
     */
    @NotNull
    public ClientQueueReplicationCounters getReplicationCounters() {
        return replicationCounters;
    }

    @NotNull
    public Counter getMetricCO() {
        return metricCO;
    }

    @NotNull
    public Counter getMetricCZ2() {
        return metricCZ2;
    }

    @NotNull
    public Counter getMetricDA() {
        return metricDA;
    }

    @NotNull
    public Counter getMetricDB() {
        return metricDB;
    }

    @NotNull
    public Counter getMetricDC() {
        return metricDC;
    }

    @NotNull
    public Counter getMetricDD() {
        return metricDD;
    }

    @NotNull
    public Counter getMetricDE() {
        return metricDE;
    }

    @NotNull
    public Counter getMetricDG() {
        return metricDG;
    }

    @NotNull
    public Counter getMetricDH() {
        return metricDH;
    }

    @NotNull
    public Counter getMetricDI() {
        return metricDI;
    }

    @NotNull
    public Counter getMetricDJ() {
        return metricDJ;
    }

    @NotNull
    public Counter getMetricDK() {
        return metricDK;
    }

    @NotNull
    public Counter getMetricDL() {
        return metricDL;
    }

    @NotNull
    public Counter getMetricDM() {
        return metricDM;
    }

    @NotNull
    public Counter getMetricDT() {
        return metricDT;
    }

    @NotNull
    public Counter getMetricDV() {
        return metricDV;
    }

    @NotNull
    public Counter getMetricDF() {
        return metricDF;
    }

    @NotNull
    public Counter getMetricDW() {
        return metricDW;
    }

    @NotNull
    public Counter getMetricDX() {
        return metricDX;
    }

    @NotNull
    public Counter getMetricDY() {
        return metricDY;
    }

    @NotNull
    public Counter getMetricDZ() {
        return metricDZ;
    }

    /**
     * The accessors from here to the end drop the get prefix but behave the same, returning the
     * field assigned in the constructor.
     */
    @NotNull
    public Counter connectQueueRejected() {
        return connectQueueRejected;
    }

    @NotNull
    public Counter cursorStepsCounter() {
        return cursorStepsCounter;
    }

    /**
     * Counts here are cumulative: a reader that wants a per-interval figure has to subtract the
     * previous reading, since the counter itself is never cleared.
     */
    @NotNull
    public Counter deadMessages() {
        return deadMessages;
    }

    @NotNull
    public Counter deadMessagesFromDeadTopic() {
        return deadMessagesFromDeadTopic;
    }

    @NotNull
    public Counter deadMessagesFromDroppedTopic() {
        return deadMessagesFromDroppedTopic;
    }

    @NotNull
    public Counter deadMessagesFromExpiredTopic() {
        return deadMessagesFromExpiredTopic;
    }

    @NotNull
    public Counter deadTopicCounter() {
        return deadTopicCounter;
    }

    @NotNull
    public Counter discardedQos0Counter() {
        return discardedQos0Counter;
    }

    @NotNull
    public Counter droppedMessagesForClients() {
        return droppedMessagesForClients;
    }

    @NotNull
    public Counter droppedMessagesForConsumers() {
        return droppedMessagesForConsumers;
    }

    @NotNull
    public Counter droppedMessagesForSharedSubscriptions() {
        return droppedMessagesForSharedSubscriptions;
    }

    @NotNull
    public Counter droppedTopicCounter() {
        return droppedTopicCounter;
    }

    @NotNull
    public Counter expiredInflightExactlyOnceMessages() {
        return expiredInflightExactlyOnceMessages;
    }

    @NotNull
    public Counter expiredMessages() {
        return expiredMessages;
    }

    @NotNull
    public Counter expiredMessagesFromDeadTopic() {
        return expiredMessagesFromDeadTopic;
    }

    @NotNull
    public Counter expiredMessagesFromExpiredTopic() {
        return expiredMessagesFromExpiredTopic;
    }

    @NotNull
    public Counter expiredPubrelCounter() {
        return expiredPubrelCounter;
    }

    @NotNull
    public Counter expiredTopicCounter() {
        return expiredTopicCounter;
    }

    @NotNull
    public Counter missingSessionsCounter() {
        return missingSessionsCounter;
    }

    @NotNull
    public Counter missingSharedAckCounter() {
        return missingSharedAckCounter;
    }

    @NotNull
    public Counter noMatchingSubscribers() {
        return noMatchingSubscribers;
    }

    @NotNull
    public Counter notCoordinatorRequests() {
        return notCoordinatorRequests;
    }

    @NotNull
    public Counter notInViewRequests() {
        return notInViewRequests;
    }

    @NotNull
    public Counter notResponsibleCounter() {
        return notResponsibleCounter;
    }

    @NotNull
    public Counter rejectedCounter() {
        return rejectedCounter;
    }

    @NotNull
    public Counter rejectedStateCounter() {
        return rejectedStateCounter;
    }

    /**
     * Returns the shared histogram; each update adds one sample to the distribution that a
     * snapshot later summarises.
     */
    @NotNull
    public Histogram retainedPayloadSize() {
        return retainedPayloadSize;
    }

    @NotNull
    public Counter runningReplications() {
        return runningReplications;
    }

    /**
     * Returns the shared meter; marking it with a count larger than one records that many events
     * at once.
     */
    @NotNull
    public Meter telmeLinRate() {
        return telmeLinRate;
    }

    @NotNull
    public Counter unassignedPacketIdCounter() {
        return unassignedPacketIdCounter;
    }

    /**
     * Like the other accessors it hands out the shared counter, so increments from any caller add
     * to one registry-wide total.
     */
    @NotNull
    public Counter uncountedPublishCounter() {
        return uncountedPublishCounter;
    }
}
