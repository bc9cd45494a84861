/*
 * Attaches the credit service to the Netty inbound pipeline. Each inbound publish from a
 * connection whose overload protection throttling level is not NONE is charged against the
 * client's credits, and when a channel goes inactive its client is removed. It is sharable, so one
 * instance serves every channel, and all per-client state lives in the credit service.
 */
package publish.credit;

import app.runtime.ConnectionAttributes;

import com.hivemq.bootstrap.ClientConnection;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.auth.parameter.OverloadProtectionThrottlingLevel;

import publish.PublishMessage;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import javax.inject.Inject;

@LazySingleton
@ChannelHandler.Sharable
public class OverloadProtectionHandler extends ChannelInboundHandlerAdapter {

    private final @NotNull CreditService creditService;

    @Inject
    public OverloadProtectionHandler(final @NotNull CreditService creditService) {
        this.creditService = creditService;
    }

    @Override
    public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
        // The finally block passes the inactive event on even if removeClient throws.
        try {
            creditService.removeClient(ctx.channel());
        } finally {
            super.channelInactive(ctx);
        }
    }

    @Override
    public void channelRead(final @NotNull ChannelHandlerContext ctx,
                            final @NotNull Object msg) throws Exception {
        try {

            // Non-publish messages return early, but the finally block still forwards them down
            // the pipeline.
            if (!(msg instanceof PublishMessage)) {
                return;
            }

            final ClientConnection connection = ctx.channel().attr(ConnectionAttributes.CLIENT_CONNECTION).get();
            // Connections whose throttling level is NONE are never charged, so they are never
            // suspended by this service.
            if (connection.getOverloadProtectionThrottlingLevel() != OverloadProtectionThrottlingLevel.NONE) {
                creditService.consumeCredits(ctx.channel(), (PublishMessage) msg);
            }
        } finally {
            // Every message is forwarded whether or not credits were charged; throttling works
            // only by turning off auto-read, never by dropping messages.
            super.channelRead(ctx, msg);
        }
    }
}
