/*
 * Holds a fixed table of typed metric names, each built once during class initialization by
 * passing the shared prefix plus a dotted suffix to MetricName.of. Code that registers a metric
 * and code that reads it meet only through these strings, so the registry entry is found by text
 * alone. MetricName stores nothing but the string, so the type argument is checked by the compiler
 * only and never at run time. Two constants, LONG_GAUGE and TOTAL_QUEUE_SIZE, are built from the
 * same string and so denote one registry entry.
 */
package app.metrics2;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The names under which the broker's metrics are registered in the shared MetricRegistry and
 * under which readers (dashboard samplers, dropped-message sampling, backup status) look them up.
 * Each constant carries the type of metric registered under its name.
 */
public final class MetricNames {

    /**
     * Built only from literals, so as a final String it is a compile-time constant that every
     * initializer below folds in at compile time; no initializer reads another field at run time,
     * so the fields can be reordered freely. Example: METRIC_A's string is this prefix followed by
     * broker.metric-a. Changing the prefix renames every metric in the class at once.
     */
    private static final @NotNull String PREFIX = "com.hivemq.";

    /**
     * Kept as one private string so that TOTAL_QUEUE_SIZE and LONG_GAUGE resolve to the identical
     * registry entry; editing it moves both together, while editing either constant's initializer
     * alone would split them into two entries. MetricName shows no equals override, so the two
     * constants are distinct objects: comparing them with equals or == gives false even though
     * getName returns the same text.
     */
    private static final @NotNull String TOTAL_QUEUE_SIZE_NAME = PREFIX + "client-queues.total.size";

    /**
     * Gauges here use the raw Gauge type, so no constant fixes a gauge's value type. A gauge
     * computes its value each time it is read, so what a reader sees depends entirely on the
     * supplier registered under the name.
     */
    public static final @NotNull MetricName<Gauge> AVERAGE_CREDITS = MetricName.of(PREFIX + "average.credits");

    public static final @NotNull MetricName<Gauge> CLIENT_CHANNEL_METRIC = MetricName.of(PREFIX + "client.channel");

    public static final @NotNull MetricName<Gauge> CLIENT_CONNECTED_METRIC = MetricName.of(PREFIX + "client.connected");

    public static final @NotNull MetricName<Gauge> CLIENT_CONNECTING_METRIC = MetricName.of(PREFIX + "client.connecting");

    public static final @NotNull MetricName<Gauge> CLIENT_COUNT = MetricName.of(PREFIX + "client.count");

    public static final @NotNull MetricName<Gauge> CLIENT_DISCONNECTING_METRIC = MetricName.of(PREFIX + "client.disconnecting");

    public static final @NotNull MetricName<Gauge> CLIENT_DROPS = MetricName.of(PREFIX + "client.drops");

    /**
     * The one Gauge among four names under client.events, the others being Counters. The
     * MetricRegistry keeps one kind per name, so fetching this name through its counter method
     * throws IllegalArgumentException; match the kind declared here.
     */
    public static final @NotNull MetricName<Gauge> CLIENT_EVENTS_CACHED_CLIENT_IDS = MetricName.of(PREFIX + "client.events.cached.client.ids");

    /**
     * A Counter keeps a running long total that inc and dec change and that persists between
     * reads, so a reader wanting per-interval figures subtracts successive readings. Example:
     * reads of 40 and then 55 mean 15 increments in between, assuming no dec.
     */
    public static final @NotNull MetricName<Counter> CLIENT_EVENTS_COUNT = MetricName.of(PREFIX + "client.events.count");

    public static final @NotNull MetricName<Counter> CLIENT_EVENTS_EPOCH_COUNT = MetricName.of(PREFIX + "client.events.epoch.count");

    /**
     * A prefix match on client.events. returns four entries of two kinds: the cached-ids gauge and
     * the count, epoch.count and time.frame.count counters.
     */
    public static final @NotNull MetricName<Counter> CLIENT_EVENTS_TIME_FRAME_COUNT = MetricName.of(PREFIX + "client.events.time.frame.count");

    /**
     * The extra.one and extra.two counters differ only in their last segment, so a match on
     * client.queue.replication.extra. picks up exactly these two.
     */
    public static final @NotNull MetricName<Counter> CLIENT_QUEUE_REPLICATION_EXTRA_ONE = MetricName.of(PREFIX + "client.queue.replication.extra.one");

    public static final @NotNull MetricName<Counter> CLIENT_QUEUE_REPLICATION_EXTRA_TWO = MetricName.of(PREFIX + "client.queue.replication.extra.two");

    /**
     * A prefix match on connect.queue. returns three entries: this gauge, the requests gauge and
     * the CONNECT_QUEUE_REJECTED counter declared further down.
     */
    public static final @NotNull MetricName<Gauge> CONNECT_QUEUE_CLIENTS = MetricName.of(PREFIX + "connect.queue.clients");

    public static final @NotNull MetricName<Gauge> CONNECT_QUEUE_REQUESTS = MetricName.of(PREFIX + "connect.queue.requests");

    /**
     * A prefix match on consumer. returns four entries: this drops gauge plus the canceled.system,
     * dropped and failed counters below. INCOMING_CONSUMER_MESSAGES is not among them, because its
     * string begins with incoming.
     */
    public static final @NotNull MetricName<Gauge> CONSUMER_DROPS = MetricName.of(PREFIX + "consumer.drops");

    public static final @NotNull MetricName<Counter> CONSUMER_MESSAGES_CANCELED_SYSTEM = MetricName.of(PREFIX + "consumer.messages.canceled.system");

    public static final @NotNull MetricName<Counter> CONSUMER_MESSAGES_DROPPED = MetricName.of(PREFIX + "consumer.messages.dropped");

    public static final @NotNull MetricName<Counter> CONSUMER_MESSAGES_FAILED = MetricName.of(PREFIX + "consumer.messages.failed");

    /**
     * The string is messages.incoming.total.count, while SECOND_COUNTER's is
     * messages.outgoing.total.count; the constant names do not show the direction, so go by the
     * strings when picking one.
     */
    public static final @NotNull MetricName<Counter> COUNTER = MetricName.of(PREFIX + "messages.incoming.total.count");

    public static final @NotNull MetricName<Gauge> CREDITS_PER_TICK = MetricName.of(PREFIX + "credits.per.tick");

    /**
     * The six dropped.message. counters have a dot right after message, so a prefix match on
     * dropped.message. takes exactly these six and none of the three dropped.messages.for.
     * counters further down, whose next character is s.
     */
    public static final @NotNull MetricName<Counter> DROPPED_MESSAGE_CLIENT_QUEUE_FULL = MetricName.of(PREFIX + "dropped.message.client.queue.full");

    public static final @NotNull MetricName<Counter> DROPPED_MESSAGE_EXTENSION_PREVENTED = MetricName.of(PREFIX + "dropped.message.extension.prevented");

    public static final @NotNull MetricName<Counter> DROPPED_MESSAGE_INTERNAL_ERROR = MetricName.of(PREFIX + "dropped.message.internal.error");

    public static final @NotNull MetricName<Counter> DROPPED_MESSAGE_MAX_PACKET_SIZE_EXCEEDED = MetricName.of(PREFIX + "dropped.message.max.packet.size.exceeded");

    /**
     * These two names spell the service level as qos.0 with a dot, whereas INFLIGHT_QOS0_COUNT,
     * QOS0_CLIENT_MEMORY, QOS0_MEMORY_LIMIT and DISCARDED_QOS0_COUNTER use qos0 without one; a
     * text search for one spelling misses the other.
     */
    public static final @NotNull MetricName<Counter> DROPPED_MESSAGE_QOS_0_CHANNEL_NOT_WRITABLE = MetricName.of(PREFIX + "dropped.message.qos.0.channel.not.writable");

    public static final @NotNull MetricName<Counter> DROPPED_MESSAGE_QOS_0_MEMORY_EXCEEDED = MetricName.of(PREFIX + "dropped.message.qos.0.memory.exceeded");

    public static final @NotNull MetricName<Counter> INCOMING_CONSUMER_MESSAGES = MetricName.of(PREFIX + "incoming.consumer.messages");

    public static final @NotNull MetricName<Gauge> INFLIGHT_COUNT = MetricName.of(PREFIX + "inflight.count");

    public static final @NotNull MetricName<Gauge> INFLIGHT_QOS0_COUNT = MetricName.of(PREFIX + "inflight.qos0.count");

    /**
     * The registry name is networking.connections.current and the declared kind is the raw Gauge,
     * so the numeric width of the value is set by whatever gauge is registered, not here.
     */
    public static final @NotNull MetricName<Gauge> INT_GAUGE = MetricName.of(PREFIX + "networking.connections.current");

    /**
     * in.flight and inflight.count, declared just above, are two separate gauges whose strings
     * differ by a dot; a lookup must use the exact text.
     */
    public static final @NotNull MetricName<Gauge> IN_FLIGHT = MetricName.of(PREFIX + "in.flight");

    /**
     * Declared as a Counter although its string ends in current. A Counter can move down through
     * dec, so it can track a current level, but fetching this name as a gauge from the registry
     * fails because the name holds a Counter.
     */
    public static final @NotNull MetricName<Counter> LONG_COUNTER = MetricName.of(PREFIX + "subscriptions.overall.current");

    /** The dashboard's queued-messages chart reads the client queues' total size gauge. */
    public static final @NotNull MetricName<Gauge> LONG_GAUGE = MetricName.of(TOTAL_QUEUE_SIZE_NAME);

    /**
     * Each broker.metric- suffix is the constant's own letters lowercased, so METRIC_AF3 becomes
     * the prefix plus broker.metric-af3. The kind changes from one constant to the next among
     * Meter, Counter, Histogram and Timer, so copy the declared type exactly when adding or
     * reading one.
     */
    public static final @NotNull MetricName<Meter> METRIC_A = MetricName.of(PREFIX + "broker.metric-a");

    /**
     * METRIC_AA is a Meter while METRIC_AA2 is a Counter. A Meter counts marks and also keeps a
     * mean rate plus moving one-, five- and fifteen-minute rates; a Counter keeps only its total.
     */
    public static final @NotNull MetricName<Meter> METRIC_AA = MetricName.of(PREFIX + "broker.metric-aa");

    public static final @NotNull MetricName<Counter> METRIC_AA2 = MetricName.of(PREFIX + "broker.metric-aa2");

    public static final @NotNull MetricName<Counter> METRIC_AB = MetricName.of(PREFIX + "broker.metric-ab");

    public static final @NotNull MetricName<Counter> METRIC_AB2 = MetricName.of(PREFIX + "broker.metric-ab2");

    public static final @NotNull MetricName<Meter> METRIC_AC = MetricName.of(PREFIX + "broker.metric-ac");

    public static final @NotNull MetricName<Counter> METRIC_AC2 = MetricName.of(PREFIX + "broker.metric-ac2");

    public static final @NotNull MetricName<Counter> METRIC_AD = MetricName.of(PREFIX + "broker.metric-ad");

    public static final @NotNull MetricName<Meter> METRIC_AE = MetricName.of(PREFIX + "broker.metric-ae");

    public static final @NotNull MetricName<Counter> METRIC_AF = MetricName.of(PREFIX + "broker.metric-af");

    /**
     * A Histogram keeps a sample of recorded values, so readers take a snapshot and get count,
     * minimum, maximum, mean and percentiles rather than a single running total.
     */
    public static final @NotNull MetricName<Histogram> METRIC_AF3 = MetricName.of(PREFIX + "broker.metric-af3");

    public static final @NotNull MetricName<Meter> METRIC_AG = MetricName.of(PREFIX + "broker.metric-ag");

    public static final @NotNull MetricName<Meter> METRIC_AG3 = MetricName.of(PREFIX + "broker.metric-ag3");

    public static final @NotNull MetricName<Counter> METRIC_AH = MetricName.of(PREFIX + "broker.metric-ah");

    public static final @NotNull MetricName<Meter> METRIC_AI = MetricName.of(PREFIX + "broker.metric-ai");

    public static final @NotNull MetricName<Counter> METRIC_AJ = MetricName.of(PREFIX + "broker.metric-aj");

    public static final @NotNull MetricName<Meter> METRIC_AK = MetricName.of(PREFIX + "broker.metric-ak");

    public static final @NotNull MetricName<Counter> METRIC_AL = MetricName.of(PREFIX + "broker.metric-al");

    public static final @NotNull MetricName<Counter> METRIC_AL2 = MetricName.of(PREFIX + "broker.metric-al2");

    public static final @NotNull MetricName<Meter> METRIC_AM = MetricName.of(PREFIX + "broker.metric-am");

    public static final @NotNull MetricName<Counter> METRIC_AM2 = MetricName.of(PREFIX + "broker.metric-am2");

    public static final @NotNull MetricName<Counter> METRIC_AN = MetricName.of(PREFIX + "broker.metric-an");

    public static final @NotNull MetricName<Counter> METRIC_AN2 = MetricName.of(PREFIX + "broker.metric-an2");

    /**
     * METRIC_AN, AN2 and AN3 are three independent entries of two kinds, Counter, Counter and
     * Histogram; nothing in this class ties them together beyond their spelling.
     */
    public static final @NotNull MetricName<Histogram> METRIC_AN3 = MetricName.of(PREFIX + "broker.metric-an3");

    public static final @NotNull MetricName<Meter> METRIC_AO = MetricName.of(PREFIX + "broker.metric-ao");

    public static final @NotNull MetricName<Counter> METRIC_AO2 = MetricName.of(PREFIX + "broker.metric-ao2");

    public static final @NotNull MetricName<Counter> METRIC_AP = MetricName.of(PREFIX + "broker.metric-ap");

    public static final @NotNull MetricName<Counter> METRIC_AP2 = MetricName.of(PREFIX + "broker.metric-ap2");

    public static final @NotNull MetricName<Meter> METRIC_AQ = MetricName.of(PREFIX + "broker.metric-aq");

    public static final @NotNull MetricName<Counter> METRIC_AQ2 = MetricName.of(PREFIX + "broker.metric-aq2");

    public static final @NotNull MetricName<Counter> METRIC_AR = MetricName.of(PREFIX + "broker.metric-ar");

    public static final @NotNull MetricName<Meter> METRIC_AS = MetricName.of(PREFIX + "broker.metric-as");

    public static final @NotNull MetricName<Counter> METRIC_AS2 = MetricName.of(PREFIX + "broker.metric-as2");

    public static final @NotNull MetricName<Counter> METRIC_AT = MetricName.of(PREFIX + "broker.metric-at");

    public static final @NotNull MetricName<Counter> METRIC_AT2 = MetricName.of(PREFIX + "broker.metric-at2");

    public static final @NotNull MetricName<Counter> METRIC_AU = MetricName.of(PREFIX + "broker.metric-au");

    public static final @NotNull MetricName<Counter> METRIC_AU2 = MetricName.of(PREFIX + "broker.metric-au2");

    public static final @NotNull MetricName<Meter> METRIC_AV = MetricName.of(PREFIX + "broker.metric-av");

    public static final @NotNull MetricName<Counter> METRIC_AV2 = MetricName.of(PREFIX + "broker.metric-av2");

    public static final @NotNull MetricName<Counter> METRIC_AW = MetricName.of(PREFIX + "broker.metric-aw");

    public static final @NotNull MetricName<Counter> METRIC_AW2 = MetricName.of(PREFIX + "broker.metric-aw2");

    public static final @NotNull MetricName<Counter> METRIC_AX = MetricName.of(PREFIX + "broker.metric-ax");

    public static final @NotNull MetricName<Counter> METRIC_AX2 = MetricName.of(PREFIX + "broker.metric-ax2");

    public static final @NotNull MetricName<Counter> METRIC_AX3 = MetricName.of(PREFIX + "broker.metric-ax3");

    public static final @NotNull MetricName<Counter> METRIC_AY = MetricName.of(PREFIX + "broker.metric-ay");

    public static final @NotNull MetricName<Counter> METRIC_AZ = MetricName.of(PREFIX + "broker.metric-az");

    public static final @NotNull MetricName<Counter> METRIC_AZ2 = MetricName.of(PREFIX + "broker.metric-az2");

    public static final @NotNull MetricName<Counter> METRIC_B = MetricName.of(PREFIX + "broker.metric-b");

    public static final @NotNull MetricName<Counter> METRIC_BA = MetricName.of(PREFIX + "broker.metric-ba");

    public static final @NotNull MetricName<Counter> METRIC_BB2 = MetricName.of(PREFIX + "broker.metric-bb2");

    public static final @NotNull MetricName<Counter> METRIC_BB3 = MetricName.of(PREFIX + "broker.metric-bb3");

    /**
     * METRIC_BC2 is a Meter and METRIC_BC3 a Counter, so a shared letter pair says nothing about
     * kind.
     */
    public static final @NotNull MetricName<Meter> METRIC_BC2 = MetricName.of(PREFIX + "broker.metric-bc2");

    public static final @NotNull MetricName<Counter> METRIC_BC3 = MetricName.of(PREFIX + "broker.metric-bc3");

    /**
     * METRIC_BD3 and BD4 are Meters while BD5 below is a Counter; three separate entries.
     */
    public static final @NotNull MetricName<Meter> METRIC_BD3 = MetricName.of(PREFIX + "broker.metric-bd3");

    public static final @NotNull MetricName<Meter> METRIC_BD4 = MetricName.of(PREFIX + "broker.metric-bd4");

    public static final @NotNull MetricName<Counter> METRIC_BD5 = MetricName.of(PREFIX + "broker.metric-bd5");

    public static final @NotNull MetricName<Counter> METRIC_BE = MetricName.of(PREFIX + "broker.metric-be");

    public static final @NotNull MetricName<Counter> METRIC_BF2 = MetricName.of(PREFIX + "broker.metric-bf2");

    public static final @NotNull MetricName<Counter> METRIC_BF3 = MetricName.of(PREFIX + "broker.metric-bf3");

    /**
     * A Timer records each duration into a histogram and marks a meter for each call, so one Timer
     * yields a call count, call rates and duration percentiles together.
     */
    public static final @NotNull MetricName<Timer> METRIC_BG2 = MetricName.of(PREFIX + "broker.metric-bg2");

    public static final @NotNull MetricName<Counter> METRIC_BG3 = MetricName.of(PREFIX + "broker.metric-bg3");

    public static final @NotNull MetricName<Counter> METRIC_BH = MetricName.of(PREFIX + "broker.metric-bh");

    public static final @NotNull MetricName<Counter> METRIC_BI = MetricName.of(PREFIX + "broker.metric-bi");

    public static final @NotNull MetricName<Counter> METRIC_BJ = MetricName.of(PREFIX + "broker.metric-bj");

    public static final @NotNull MetricName<Counter> METRIC_BK = MetricName.of(PREFIX + "broker.metric-bk");

    public static final @NotNull MetricName<Counter> METRIC_BL = MetricName.of(PREFIX + "broker.metric-bl");

    public static final @NotNull MetricName<Counter> METRIC_BM = MetricName.of(PREFIX + "broker.metric-bm");

    public static final @NotNull MetricName<Counter> METRIC_BN = MetricName.of(PREFIX + "broker.metric-bn");

    public static final @NotNull MetricName<Counter> METRIC_BO = MetricName.of(PREFIX + "broker.metric-bo");

    /**
     * From BP2 to BW2 each Timer has a Counter of the same letters ending in 3 beside it, and BT
     * also has BT4; BX2 is a Timer with no such Counter, and BY2 is a Counter. The registry treats
     * every one of these as an independent entry.
     */
    public static final @NotNull MetricName<Timer> METRIC_BP2 = MetricName.of(PREFIX + "broker.metric-bp2");

    public static final @NotNull MetricName<Counter> METRIC_BP3 = MetricName.of(PREFIX + "broker.metric-bp3");

    public static final @NotNull MetricName<Timer> METRIC_BQ2 = MetricName.of(PREFIX + "broker.metric-bq2");

    public static final @NotNull MetricName<Counter> METRIC_BQ3 = MetricName.of(PREFIX + "broker.metric-bq3");

    public static final @NotNull MetricName<Timer> METRIC_BR2 = MetricName.of(PREFIX + "broker.metric-br2");

    public static final @NotNull MetricName<Counter> METRIC_BR3 = MetricName.of(PREFIX + "broker.metric-br3");

    public static final @NotNull MetricName<Timer> METRIC_BS2 = MetricName.of(PREFIX + "broker.metric-bs2");

    public static final @NotNull MetricName<Counter> METRIC_BS3 = MetricName.of(PREFIX + "broker.metric-bs3");

    public static final @NotNull MetricName<Timer> METRIC_BT2 = MetricName.of(PREFIX + "broker.metric-bt2");

    public static final @NotNull MetricName<Counter> METRIC_BT3 = MetricName.of(PREFIX + "broker.metric-bt3");

    public static final @NotNull MetricName<Counter> METRIC_BT4 = MetricName.of(PREFIX + "broker.metric-bt4");

    public static final @NotNull MetricName<Timer> METRIC_BU2 = MetricName.of(PREFIX + "broker.metric-bu2");

    public static final @NotNull MetricName<Counter> METRIC_BU3 = MetricName.of(PREFIX + "broker.metric-bu3");

    public static final @NotNull MetricName<Timer> METRIC_BV2 = MetricName.of(PREFIX + "broker.metric-bv2");

    public static final @NotNull MetricName<Counter> METRIC_BV3 = MetricName.of(PREFIX + "broker.metric-bv3");

    public static final @NotNull MetricName<Timer> METRIC_BW2 = MetricName.of(PREFIX + "broker.metric-bw2");

    public static final @NotNull MetricName<Counter> METRIC_BW3 = MetricName.of(PREFIX + "broker.metric-bw3");

    public static final @NotNull MetricName<Timer> METRIC_BX2 = MetricName.of(PREFIX + "broker.metric-bx2");

    public static final @NotNull MetricName<Counter> METRIC_BY2 = MetricName.of(PREFIX + "broker.metric-by2");

    public static final @NotNull MetricName<Meter> METRIC_C = MetricName.of(PREFIX + "broker.metric-c");

    public static final @NotNull MetricName<Counter> METRIC_CO = MetricName.of(PREFIX + "broker.metric-co");

    public static final @NotNull MetricName<Counter> METRIC_CR = MetricName.of(PREFIX + "broker.metric-cr");

    public static final @NotNull MetricName<Counter> METRIC_CZ2 = MetricName.of(PREFIX + "broker.metric-cz2");

    public static final @NotNull MetricName<Counter> METRIC_D = MetricName.of(PREFIX + "broker.metric-d");

    /**
     * METRIC_DA through METRIC_DM are thirteen Counters in a row, one letter apart in their
     * suffixes.
     */
    public static final @NotNull MetricName<Counter> METRIC_DA = MetricName.of(PREFIX + "broker.metric-da");

    public static final @NotNull MetricName<Counter> METRIC_DB = MetricName.of(PREFIX + "broker.metric-db");

    public static final @NotNull MetricName<Counter> METRIC_DC = MetricName.of(PREFIX + "broker.metric-dc");

    public static final @NotNull MetricName<Counter> METRIC_DD = MetricName.of(PREFIX + "broker.metric-dd");

    public static final @NotNull MetricName<Counter> METRIC_DE = MetricName.of(PREFIX + "broker.metric-de");

    public static final @NotNull MetricName<Counter> METRIC_DF = MetricName.of(PREFIX + "broker.metric-df");

    public static final @NotNull MetricName<Counter> METRIC_DG = MetricName.of(PREFIX + "broker.metric-dg");

    public static final @NotNull MetricName<Counter> METRIC_DH = MetricName.of(PREFIX + "broker.metric-dh");

    public static final @NotNull MetricName<Counter> METRIC_DI = MetricName.of(PREFIX + "broker.metric-di");

    public static final @NotNull MetricName<Counter> METRIC_DJ = MetricName.of(PREFIX + "broker.metric-dj");

    public static final @NotNull MetricName<Counter> METRIC_DK = MetricName.of(PREFIX + "broker.metric-dk");

    public static final @NotNull MetricName<Counter> METRIC_DL = MetricName.of(PREFIX + "broker.metric-dl");

    public static final @NotNull MetricName<Counter> METRIC_DM = MetricName.of(PREFIX + "broker.metric-dm");

    /**
     * METRIC_DT and METRIC_DV through METRIC_DZ are six more Counters with the same suffix scheme.
     */
    public static final @NotNull MetricName<Counter> METRIC_DT = MetricName.of(PREFIX + "broker.metric-dt");

    public static final @NotNull MetricName<Counter> METRIC_DV = MetricName.of(PREFIX + "broker.metric-dv");

    public static final @NotNull MetricName<Counter> METRIC_DW = MetricName.of(PREFIX + "broker.metric-dw");

    public static final @NotNull MetricName<Counter> METRIC_DX = MetricName.of(PREFIX + "broker.metric-dx");

    public static final @NotNull MetricName<Counter> METRIC_DY = MetricName.of(PREFIX + "broker.metric-dy");

    public static final @NotNull MetricName<Counter> METRIC_DZ = MetricName.of(PREFIX + "broker.metric-dz");

    public static final @NotNull MetricName<Counter> METRIC_E = MetricName.of(PREFIX + "broker.metric-e");

    /**
     * METRIC_F2 and METRIC_G2 are Histograms, read through a snapshot like METRIC_AF3.
     */
    public static final @NotNull MetricName<Histogram> METRIC_F2 = MetricName.of(PREFIX + "broker.metric-f2");

    public static final @NotNull MetricName<Histogram> METRIC_G2 = MetricName.of(PREFIX + "broker.metric-g2");

    public static final @NotNull MetricName<Meter> METRIC_H = MetricName.of(PREFIX + "broker.metric-h");

    public static final @NotNull MetricName<Counter> METRIC_I = MetricName.of(PREFIX + "broker.metric-i");

    public static final @NotNull MetricName<Counter> METRIC_J = MetricName.of(PREFIX + "broker.metric-j");

    public static final @NotNull MetricName<Meter> METRIC_K = MetricName.of(PREFIX + "broker.metric-k");

    public static final @NotNull MetricName<Counter> METRIC_L = MetricName.of(PREFIX + "broker.metric-l");

    public static final @NotNull MetricName<Meter> METRIC_M = MetricName.of(PREFIX + "broker.metric-m");

    public static final @NotNull MetricName<Counter> METRIC_N = MetricName.of(PREFIX + "broker.metric-n");

    public static final @NotNull MetricName<Meter> METRIC_O = MetricName.of(PREFIX + "broker.metric-o");

    public static final @NotNull MetricName<Counter> METRIC_P = MetricName.of(PREFIX + "broker.metric-p");

    public static final @NotNull MetricName<Counter> METRIC_Q = MetricName.of(PREFIX + "broker.metric-q");

    /**
     * METRIC_Q is a Counter and METRIC_Q2 a Meter, the reverse of the AA and AA2 pair, so a
     * trailing digit does not encode the kind.
     */
    public static final @NotNull MetricName<Meter> METRIC_Q2 = MetricName.of(PREFIX + "broker.metric-q2");

    public static final @NotNull MetricName<Counter> METRIC_R = MetricName.of(PREFIX + "broker.metric-r");

    public static final @NotNull MetricName<Counter> METRIC_R2 = MetricName.of(PREFIX + "broker.metric-r2");

    public static final @NotNull MetricName<Meter> METRIC_S = MetricName.of(PREFIX + "broker.metric-s");

    public static final @NotNull MetricName<Meter> METRIC_S2 = MetricName.of(PREFIX + "broker.metric-s2");

    public static final @NotNull MetricName<Meter> METRIC_T = MetricName.of(PREFIX + "broker.metric-t");

    public static final @NotNull MetricName<Counter> METRIC_T2 = MetricName.of(PREFIX + "broker.metric-t2");

    public static final @NotNull MetricName<Meter> METRIC_U = MetricName.of(PREFIX + "broker.metric-u");

    /**
     * METRIC_U3 and METRIC_V3 below are Histograms, while METRIC_U is a Meter and METRIC_V a
     * Counter.
     */
    public static final @NotNull MetricName<Histogram> METRIC_U3 = MetricName.of(PREFIX + "broker.metric-u3");

    public static final @NotNull MetricName<Counter> METRIC_V = MetricName.of(PREFIX + "broker.metric-v");

    public static final @NotNull MetricName<Histogram> METRIC_V3 = MetricName.of(PREFIX + "broker.metric-v3");

    public static final @NotNull MetricName<Meter> METRIC_W = MetricName.of(PREFIX + "broker.metric-w");

    public static final @NotNull MetricName<Meter> METRIC_W2 = MetricName.of(PREFIX + "broker.metric-w2");

    public static final @NotNull MetricName<Counter> METRIC_X = MetricName.of(PREFIX + "broker.metric-x");

    public static final @NotNull MetricName<Counter> METRIC_X2 = MetricName.of(PREFIX + "broker.metric-x2");

    public static final @NotNull MetricName<Counter> METRIC_Y = MetricName.of(PREFIX + "broker.metric-y");

    public static final @NotNull MetricName<Meter> METRIC_Y2 = MetricName.of(PREFIX + "broker.metric-y2");

    public static final @NotNull MetricName<Counter> METRIC_Z = MetricName.of(PREFIX + "broker.metric-z");

    public static final @NotNull MetricName<Counter> METRIC_Z2 = MetricName.of(PREFIX + "broker.metric-z2");

    public static final @NotNull MetricName<Gauge> OVERLOAD_LEVEL_METRIC = MetricName.of(PREFIX + "overload.level");

    public static final @NotNull MetricName<Gauge> PENDING_BATCHES = MetricName.of(PREFIX + "pending.batches");

    /**
     * QOS0_CLIENT_MEMORY and QOS0_MEMORY_LIMIT are separate gauges, each computed when read, so
     * comparing them takes two reads that need not see the same instant.
     */
    public static final @NotNull MetricName<Gauge> QOS0_CLIENT_MEMORY = MetricName.of(PREFIX + "qos0.client.memory");

    public static final @NotNull MetricName<Gauge> QOS0_MEMORY_LIMIT = MetricName.of(PREFIX + "qos0.memory.limit");

    /**
     * A prefix match on queued. returns three gauges: this one and the primary and shared counts
     * below.
     */
    public static final @NotNull MetricName<Gauge> QUEUED_COUNT = MetricName.of(PREFIX + "queued.count");

    public static final @NotNull MetricName<Gauge> QUEUED_PRIMARY_COUNT = MetricName.of(PREFIX + "queued.primary.count");

    public static final @NotNull MetricName<Gauge> QUEUED_SHARED_COUNT = MetricName.of(PREFIX + "queued.shared.count");

    public static final @NotNull MetricName<Gauge> RECEIVE_BUFFER_TOTAL = MetricName.of(PREFIX + "receive.buffer.total");

    public static final @NotNull MetricName<Gauge> RUNNING_TASKS_METRIC = MetricName.of(PREFIX + "running.tasks");

    public static final @NotNull MetricName<Counter> SECOND_COUNTER = MetricName.of(PREFIX + "messages.outgoing.total.count");

    /**
     * SECOND_INT_GAUGE's string is cluster.nodes.count and SECOND_LONG_GAUGE's is
     * messages.retained.current; they share no prefix with INT_GAUGE or LONG_GAUGE, so the pairing
     * exists only in the constant names.
     */
    public static final @NotNull MetricName<Gauge> SECOND_INT_GAUGE = MetricName.of(PREFIX + "cluster.nodes.count");

    public static final @NotNull MetricName<Gauge> SECOND_LONG_GAUGE = MetricName.of(PREFIX + "messages.retained.current");

    /**
     * A prefix match on mqtt.stats. returns these four gauges: current, maximum, minimum and peak.
     */
    public static final @NotNull MetricName<Gauge> STATS_CURRENT = MetricName.of(PREFIX + "mqtt.stats.current");

    public static final @NotNull MetricName<Gauge> STATS_MAXIMUM = MetricName.of(PREFIX + "mqtt.stats.maximum");

    public static final @NotNull MetricName<Gauge> STATS_MINIMUM = MetricName.of(PREFIX + "mqtt.stats.minimum");

    public static final @NotNull MetricName<Gauge> STATS_PEAK = MetricName.of(PREFIX + "mqtt.stats.peak");

    public static final @NotNull MetricName<Gauge> THROTTLED_CLIENT_COUNT = MetricName.of(PREFIX + "throttled.client.count");

    public static final @NotNull MetricName<Gauge> TOTAL_MEMORY_QUEUE_SIZE = MetricName.of(PREFIX + "total.memory.queue.size");

    public static final @NotNull MetricName<Gauge> TOTAL_PRIMARY_MEMORY_QUEUE_SIZE = MetricName.of(PREFIX + "total.primary.memory.queue.size");

    public static final @NotNull MetricName<Gauge> TOTAL_PRIMARY_QUEUE_SIZE = MetricName.of(PREFIX + "total.primary.queue.size");

    /**
     * Unlike its total. neighbours, this constant resolves to client-queues.total.size; a prefix
     * match on total. therefore finds five gauges, the memory, primary memory, primary, shared
     * memory and shared queue sizes, and misses this one.
     */
    public static final @NotNull MetricName<Gauge> TOTAL_QUEUE_SIZE = MetricName.of(TOTAL_QUEUE_SIZE_NAME);

    public static final @NotNull MetricName<Gauge> TOTAL_SHARED_MEMORY_QUEUE_SIZE = MetricName.of(PREFIX + "total.shared.memory.queue.size");

    public static final @NotNull MetricName<Gauge> TOTAL_SHARED_QUEUE_SIZE = MetricName.of(PREFIX + "total.shared.queue.size");

    /**
     * A Counter, so unlike the two connect.queue gauges above it keeps a cumulative total that
     * stays in the registry between reads.
     */
    public static final @NotNull MetricName<Counter> CONNECT_QUEUE_REJECTED = MetricName.of(PREFIX + "connect.queue.rejected");
    public static final @NotNull MetricName<Counter> CURSOR_STEPS_COUNTER = MetricName.of(PREFIX + "cursor.steps.counter");
    /**
     * dead.messages is itself the start of the three dead.messages.from. names, so a prefix match
     * on dead.messages returns four counters and one on dead.messages. returns only the three.
     */
    public static final @NotNull MetricName<Counter> DEAD_MESSAGES = MetricName.of(PREFIX + "dead.messages");
    public static final @NotNull MetricName<Counter> DEAD_MESSAGES_FROM_DEAD_TOPIC = MetricName.of(PREFIX + "dead.messages.from.dead.topic");
    public static final @NotNull MetricName<Counter> DEAD_MESSAGES_FROM_DROPPED_TOPIC = MetricName.of(PREFIX + "dead.messages.from.dropped.topic");
    public static final @NotNull MetricName<Counter> DEAD_MESSAGES_FROM_EXPIRED_TOPIC = MetricName.of(PREFIX + "dead.messages.from.expired.topic");
    public static final @NotNull MetricName<Counter> DEAD_TOPIC_COUNTER = MetricName.of(PREFIX + "dead.topic.counter");
    public static final @NotNull MetricName<Counter> DISCARDED_QOS0_COUNTER = MetricName.of(PREFIX + "discarded.qos0.counter");
    /**
     * A prefix match on dropped.messages.for. returns exactly these three counters: clients,
     * consumers and shared subscriptions.
     */
    public static final @NotNull MetricName<Counter> DROPPED_MESSAGES_FOR_CLIENTS = MetricName.of(PREFIX + "dropped.messages.for.clients");
    public static final @NotNull MetricName<Counter> DROPPED_MESSAGES_FOR_CONSUMERS = MetricName.of(PREFIX + "dropped.messages.for.consumers");
    public static final @NotNull MetricName<Counter> DROPPED_MESSAGES_FOR_SHARED_SUBSCRIPTIONS = MetricName.of(PREFIX + "dropped.messages.for.shared.subscriptions");
    public static final @NotNull MetricName<Counter> DROPPED_TOPIC_COUNTER = MetricName.of(PREFIX + "dropped.topic.counter");
    /**
     * This name begins with expired.inflight, so it is not caught by a match on expired.messages,
     * which returns the three counters on the next lines.
     */
    public static final @NotNull MetricName<Counter> EXPIRED_INFLIGHT_EXACTLY_ONCE_MESSAGES = MetricName.of(PREFIX + "expired.inflight.exactly.once.messages");
    public static final @NotNull MetricName<Counter> EXPIRED_MESSAGES = MetricName.of(PREFIX + "expired.messages");
    public static final @NotNull MetricName<Counter> EXPIRED_MESSAGES_FROM_DEAD_TOPIC = MetricName.of(PREFIX + "expired.messages.from.dead.topic");
    public static final @NotNull MetricName<Counter> EXPIRED_MESSAGES_FROM_EXPIRED_TOPIC = MetricName.of(PREFIX + "expired.messages.from.expired.topic");
    public static final @NotNull MetricName<Counter> EXPIRED_PUBREL_COUNTER = MetricName.of(PREFIX + "expired.pubrel.counter");
    /**
     * dead.topic.counter, dropped.topic.counter and expired.topic.counter are separate counters
     * sharing only the topic.counter ending.
     */
    public static final @NotNull MetricName<Counter> EXPIRED_TOPIC_COUNTER = MetricName.of(PREFIX + "expired.topic.counter");
    public static final @NotNull MetricName<Counter> MISSING_SESSIONS_COUNTER = MetricName.of(PREFIX + "missing.sessions.counter");
    public static final @NotNull MetricName<Counter> MISSING_SHARED_ACK_COUNTER = MetricName.of(PREFIX + "missing.shared.ack.counter");
    public static final @NotNull MetricName<Counter> NO_MATCHING_SUBSCRIBERS = MetricName.of(PREFIX + "no.matching.subscribers");
    /**
     * A prefix match on not. returns three counters: coordinator requests, in-view requests and
     * responsible. NO_MATCHING_SUBSCRIBERS starts with no. and is not among them.
     */
    public static final @NotNull MetricName<Counter> NOT_COORDINATOR_REQUESTS = MetricName.of(PREFIX + "not.coordinator.requests");
    public static final @NotNull MetricName<Counter> NOT_IN_VIEW_REQUESTS = MetricName.of(PREFIX + "not.in.view.requests");
    public static final @NotNull MetricName<Counter> NOT_RESPONSIBLE_COUNTER = MetricName.of(PREFIX + "not.responsible.counter");
    /**
     * A prefix match on rejected. returns this counter and rejected.state.counter;
     * CONNECT_QUEUE_REJECTED is not included, since its string starts with connect.queue.
     */
    public static final @NotNull MetricName<Counter> REJECTED_COUNTER = MetricName.of(PREFIX + "rejected.counter");
    public static final @NotNull MetricName<Counter> REJECTED_STATE_COUNTER = MetricName.of(PREFIX + "rejected.state.counter");
    /**
     * The only Histogram in this block. Its name, retained.payload.size, shares no prefix with
     * SECOND_LONG_GAUGE's messages.retained.current, so the two are looked up separately.
     */
    public static final @NotNull MetricName<Histogram> RETAINED_PAYLOAD_SIZE = MetricName.of(PREFIX + "retained.payload.size");
    /**
     * Both this Counter and RUNNING_TASKS_METRIC, a Gauge, start with running., so a prefix match
     * on it yields two entries of different kinds that must be read differently.
     */
    public static final @NotNull MetricName<Counter> RUNNING_REPLICATIONS = MetricName.of(PREFIX + "running.replications");
    /**
     * The only Meter in this block; readers get its total count plus mean and moving rates.
     */
    public static final @NotNull MetricName<Meter> TELME_LIN_RATE = MetricName.of(PREFIX + "telme.lin.rate");
    public static final @NotNull MetricName<Counter> UNASSIGNED_PACKET_ID_COUNTER = MetricName.of(PREFIX + "unassigned.packet.id.counter");
    public static final @NotNull MetricName<Counter> UNCOUNTED_PUBLISH_COUNTER = MetricName.of(PREFIX + "uncounted.publish.counter");

    /**
     * Private and empty so the class is never instantiated; together with final it only holds the
     * static constants, all of which are created when the class is first initialized.
     */
    private MetricNames() {
    }
}
