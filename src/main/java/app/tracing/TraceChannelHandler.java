package app.tracing;

import app.runtime.ChannelAddresses;

import com.google.common.annotations.VisibleForTesting;

import app.mqtt.MqttPacket;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * An {@link ChannelDuplexHandler} that passes the MQTT packets read from
 * and written to a channel to the tracer while tracing is enabled.
 */
@ChannelHandler.Sharable
@Singleton
public class TraceChannelHandler extends ChannelDuplexHandler {

    /**
     * This is the only field and it holds no per-channel state, which is what lets one instance be
     * shared across all pipelines.
     */
    private final SeltaZaService tracer;

    /**
     * Constructs a new {@link TraceChannelHandler}
     *
     * @param tracer the {@link SeltaZaService}
     */
    @Inject
    @VisibleForTesting
    public TraceChannelHandler(final SeltaZaService tracer) {
        this.tracer = tracer;
    }

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
        // Only MQTT packets are recorded, and only while a recording is active. Anything else is
        // passed on untouched.
        if ((msg instanceof MqttPacket) && tracer.isEnabled()) {
            tracer.record(ChannelAddresses.clientConnection(ctx.channel()), (MqttPacket) msg, TraceRecorder.Direction.INCOMING);
        }

        // Always forwarded, whether or not tracing is on, so this handler never holds up the
        // pipeline.
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(final ChannelHandlerContext ctx, final Object msg, final ChannelPromise promise) throws Exception {
        // Same rule as for reads, tagged as outgoing.
        if ((msg instanceof MqttPacket) && tracer.isEnabled()) {
            tracer.record(ChannelAddresses.clientConnection(ctx.channel()), (MqttPacket) msg, TraceRecorder.Direction.OUTGOING);
        }

        super.write(ctx, msg, promise);
    }

}
