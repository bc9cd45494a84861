/*
 * Drives ConnectThrottlingHandler with CONNECT messages on EmbeddedChannels whose connections all
 * share one rate-limited listener. The first test builds the handler by hand with a frozen clock
 * and a no-op overload registry, then counts the messages that pass through, the connections whose
 * reading is suspended, the closed channels and the rejection metric. The second takes the handler
 * from a started program and checks the CONNACK that a refused connect receives. The helper
 * listener supplies the listener with its limits, and the helper connect builds a CONNECT with
 * fixed settings and only the client id varying.
 */
package app.connect.throttle;

import app.connect.dynamic.DynamicThrottleSwitch;
import app.connect.message.ConnectMessage;
import app.connect.registry.ConnectRateRegistry;
import app.connect.rejector.ConnectRejector;
import app.listener.ConnectedListener;
import app.listener.ListenerLimits;
import app.metrics2.MetricSet;
import app.overload.api.OverloadLevel;
import app.overload.api.OverloadListener;
import app.runtime.ConnectionAttributes;
import app.runtime.Main;
import cluster.ClusterNodeTest;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.bootstrap.ClientConnection;
import com.google.inject.Injector;
import com.hivemq.bootstrap.netty.NettyConfiguration;
import config2.ConfigReader;
import connack.ConnAckMessage;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import properties.UserPropertiesHolder;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Connect throttling per listener: the burst of a listener passes, further connects wait with
 * reading suspended, and connects beyond the queue are refused.
 */
class ConnectThrottlingHandlerTest {

    @Test
    void connects_beyond_the_listener_burst_are_queued_and_beyond_the_queue_refused() {
        final ConfigReader config = new ConfigReader();
        final NettyConfiguration netty = new NettyConfiguration();
        final MetricRegistry metrics = new MetricRegistry();
        // The clock always returns the same instant, so no time passes between connects and the
        // listener's burst never refills during the test.
        final ConnectThrottlingHandler handler = new ConnectThrottlingHandler(
                new NanoClock() {
                    @Override
                    public long getNanoTime() {
                        return 10_000_000_000L;
                    }
                },
                config, new ConnectRejector(), new NoOverload(), netty, new DynamicThrottleSwitch(config),
                new MetricSet(metrics));
        // 1 connect a second, bursts of 4: the queue holds 4 / inflight-to-queue (2.0) = 2
        final ConnectedListener listener = listener("tcp-1883", 4);
        try {
            final List<Object> forwarded = new ArrayList<>();
            final List<EmbeddedChannel> channels = new ArrayList<>();
            final List<ClientConnection> connections = new ArrayList<>();
            // Seven connects against a burst of 4 and a queue of 2: clients 0 to 3 pass, clients 4
            // and 5 wait with reading suspended, and client 6 is refused and its channel closed.
            for (int i = 0; i < 7; i++) {
                // The same handler instance goes into every channel, so all seven connects draw on
                // one listener budget; the second handler collects what gets through.
                final EmbeddedChannel channel = new EmbeddedChannel(handler, new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelRead(final ChannelHandlerContext ctx, final Object msg) {
                        forwarded.add(msg);
                    }
                });
                final ClientConnection connection = new ClientConnection(channel, listener);
                // The connection, and through it the listener, is put on the channel attribute
                // before the CONNECT is written, so the handler can find it when the message
                // arrives.
                channel.attr(ConnectionAttributes.CLIENT_CONNECTION).set(connection);
                channels.add(channel);
                connections.add(connection);
                channel.writeInbound(connect("client-" + i));
            }

            assertEquals(4, forwarded.size());
            assertFalse(connections.get(3).isReadSuspended());
            assertTrue(connections.get(4).isReadSuspended());
            assertTrue(connections.get(5).isReadSuspended());
            assertTrue(channels.get(5).isOpen());
            assertFalse(channels.get(6).isOpen());
            // A new MetricSet over the same registry reads the same rejection counter that the
            // handler incremented once, for client 6.
            assertEquals(1, new MetricSet(metrics).rejectedCounter().getCount());
        } finally {
            // The test shuts down both event loop groups of the NettyConfiguration it created
            // itself.
            netty.getChildEventLoopGroup().shutdownGracefully();
            netty.getParentEventLoopGroup().shutdownGracefully();
        }
    }

    @Test
    void a_refused_connect_gets_a_connack_with_the_reason_and_then_its_channel_closes(@TempDir final Path home)
            throws Exception {
        // The program is started so that the handler comes with its real wiring from the injector.
        final Injector injector = ClusterNodeTest.startProgram(home);
        try {
            final ConnectThrottlingHandler handler = injector.getInstance(ConnectThrottlingHandler.class);
            // bursts of 1: the queue holds 1 / inflight-to-queue (2.0) = 0, so the second connect is refused
            final ConnectedListener listener = listener("tcp-1884", 1);
            final List<EmbeddedChannel> channels = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                // No collecting handler is added here; only the outbound CONNACK and the channel
                // state are checked.
                final EmbeddedChannel channel = new EmbeddedChannel(handler);
                channel.attr(ConnectionAttributes.CLIENT_CONNECTION).set(new ClientConnection(channel, listener));
                channels.add(channel);
                channel.writeInbound(connect("client-" + i));
            }

            final EmbeddedChannel refused = channels.get(1);
            // readOutbound returns the first message written outbound on the refused channel,
            // which the test expects to be the CONNACK.
            final ConnAckMessage connAck = refused.readOutbound();
            assertEquals(ConnAckMessage.ReasonCode.CONNECTION_RATE_EXCEEDED, connAck.getReasonCode());
            assertEquals("The connection rate was exceeded.", connAck.getReasonString());
            assertFalse(refused.isOpen());
            assertTrue(channels.get(0).isOpen());
        } finally {
            Main.stop(injector);
        }
    }

    /** A listener that allows 1 connect a second in bursts of the given size. */
    private static ConnectedListener listener(final String name, final int burst) {
        return new ConnectedListener() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public Optional<ListenerLimits> getLimits() {
                // Every listener made here allows one connect a second; only the burst changes,
                // which sets the queue size derived in the tests' comments.
                return Optional.of(new ListenerLimits(1, burst));
            }
        };
    }

    private static ConnectMessage connect(final String clientId) {
        // Every argument except the client id is fixed, and the user properties are an empty list.
        return new ConnectMessage(5, clientId, true, 60, 0, 0, 65535, 268435460L, false, true,
                null, null, null, null, null, UserPropertiesHolder.of(List.of()));
    }

    /**
     * Stands in for the overload side: it always reports OverloadLevel.NONE, and each other method
     * ignores its call.
     */
    private static class NoOverload implements ConnectRateRegistry {

        @Override
        public OverloadLevel getLevel() {
            return OverloadLevel.NONE;
        }

        @Override
        public void addListener(final OverloadListener listener) {
        }

        @Override
        public void updateLevel() {
        }

        @Override
        public void register(final OverloadListener limiter) {
        }

        @Override
        public void record(final String nodeId, final int connectRate) {
        }
    }
}
