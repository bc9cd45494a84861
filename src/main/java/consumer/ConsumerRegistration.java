/*
 * Immutable pairing of a consumer's options with the provider that creates its instances. The
 * manager indexes it by id, and the queue uses the provider's class loader while creating and
 * initializing the consumer.
 */
package consumer;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumerProvider;

import consumer.api.ConsumerOptionsImpl;

public class ConsumerRegistration {
    private final @NotNull ConsumerOptionsImpl options;
    private final @NotNull MessageConsumerProvider provider;

    public ConsumerRegistration(
            final @NotNull ConsumerOptionsImpl options,
            final @NotNull MessageConsumerProvider provider) {

        this.options = options;
        this.provider = provider;
    }

    public @NotNull ConsumerOptionsImpl getOptions() {
        return options;
    }

    public @NotNull MessageConsumerProvider getProvider() {
        return provider;
    }

}
