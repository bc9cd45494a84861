/*
 * Exposes the current number of channels in a Netty ChannelGroup as a Dropwizard gauge, reading
 * the group's size afresh on every getValue call.
 */
package app.metrics.gauges;

import com.codahale.metrics.Gauge;

import io.netty.channel.group.ChannelGroup;

public class ChannelGroupSizeGauge implements Gauge {

    private final ChannelGroup channelGroup;

    public ChannelGroupSizeGauge(ChannelGroup channelGroup) {
        this.channelGroup = channelGroup;
    }

    public Integer size() {
        return channelGroup.size();
    }


    @Override
    public Object getValue() {
        return size();
    }
}
