package com.hivemq.bootstrap.netty;

import app.runtime.ThreadFactories;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import javax.inject.Singleton;

/**
 * The netty event loop groups of the network listeners: the parent group accepts connections,
 * the child group serves the client channels.
 */
@Singleton
public class NettyConfiguration {

    private final @NotNull EventLoopGroup parentEventLoopGroup =
            new NioEventLoopGroup(1, ThreadFactories.named("netty-parent-eventloop-%d"));
    private final @NotNull EventLoopGroup childEventLoopGroup =
            new NioEventLoopGroup(0, ThreadFactories.named("netty-child-eventloop-%d"));

    public @NotNull EventLoopGroup getParentEventLoopGroup() {
        return parentEventLoopGroup;
    }

    public @NotNull EventLoopGroup getChildEventLoopGroup() {
        return childEventLoopGroup;
    }
}
