/*
 * Implements CreditService with no effect: nothing is recorded, removed or consumed, and every
 * publish costs zero credits.
 */
package publish.credit;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import publish.PublishMessage;

import io.netty.channel.Channel;

@LazySingleton
public class NoOpCreditService implements CreditService {

    @Override
    public void recordPublishCost(@NotNull PublishMessage publish, int subscribers) {
        // noop
    }

    @Override
    public void removeClient(Channel channel) {
        // noop
    }

    @Override
    public void consumeCredits(Channel channel, PublishMessage publish) {
        // noop
    }

    @Override
    public int getPublishCost(PublishMessage publish) {
        // Zero cost means callers never charge credits while this implementation is in use.
        return 0;
    }
}
