/*
 * Extension-facing consumer service bound to one extension's class loader. Each call passes that
 * loader to the shared manager, so an extension can list, read and remove only the consumers it
 * registered itself. Ids and options are checked before the manager is reached. The manager's
 * ListenableFutures are converted to CompletableFutures, with the callback executor passed along.
 */
package consumer;

import futures.CompletableFutureBridge;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumerProvider;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;
import com.hivemq.extension.sdk.api.services.consumer.options.ModifiableConsumerOptions;
import com.hivemq.extension.sdk.api.services.exception.DoNotImplementException;

import consumer.api.ConsumerOptionsImpl;
import classloader.ExtensionClassLoader;
import executor.CallbackExecutor;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;

public class ConsumerServiceImpl implements ConsumerService {

    /**
     * Only lowercase ASCII letters, digits, hyphen and underscore are allowed. For example,
     * "orders-1" passes, while "Orders" fails because of the uppercase O.
     */
    private static final String ALLOWED_CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789-_";

    private final @NotNull CallbackExecutor runtime;
    private final @NotNull ConsumerManager consumerManager;
    private final @NotNull ExtensionClassLoader scope;

    public ConsumerServiceImpl(
            final @NotNull CallbackExecutor runtime,
            final @NotNull ConsumerManager consumerManager,
            final @NotNull ExtensionClassLoader scope) {

        this.runtime = runtime;
        this.consumerManager = consumerManager;
        this.scope = scope;
    }

    @Override
    public @NotNull CompletableFuture<Void> registerConsumer(
            final @NotNull String consumerId,
            final @NotNull ConsumerOptions options,
            final @NotNull MessageConsumerProvider provider) {

        validateConsumerId(consumerId);
        validateOptions(options);
        Preconditions.checkNotNull(provider, "Consumer provider cannot be null");

        // The cast holds because validateOptions has already rejected every other ConsumerOptions
        // implementation.
        final ConsumerRegistration registration = new ConsumerRegistration((ConsumerOptionsImpl) options, provider);
        return CompletableFutureBridge.toCompletableFuture(
                consumerManager.registerConsumer(scope, consumerId, registration),
                runtime);
    }

    @Override
    public @NotNull CompletableFuture<Void> removeConsumer(final @NotNull String consumerId) {
        validateConsumerId(consumerId);
        return CompletableFutureBridge.toCompletableFuture(consumerManager.removeConsumer(scope, consumerId), runtime);
    }

    @Override
    public @NotNull Map<String, ModifiableConsumerOptions> getConsumers() {
        // Wraps the manager's snapshot for this extension's loader in an immutable copy.
        return ImmutableMap.copyOf(consumerManager.getConsumers(scope));
    }

    @Override
    public @NotNull Optional<ModifiableConsumerOptions> getConsumerOptions(final @NotNull String consumerId) {
        validateConsumerId(consumerId);
        return Optional.ofNullable(consumerManager.getConsumerOptions(scope, consumerId));
    }

    private void validateConsumerId(final @NotNull String consumerId) {
        Preconditions.checkNotNull(consumerId, "Consumer identifier cannot be null");
        Preconditions.checkArgument(!consumerId.isEmpty(), "Consumer identifier cannot be empty");
        // containsOnly checks each character of the id against the allowed set, so a single
        // disallowed character is enough to reject it.
        if (!StringUtils.containsOnly(consumerId, ALLOWED_CHARACTERS)) {
            throw new IllegalArgumentException("The consumer identifier \"" +
                    consumerId +
                    "\" contains invalid characters. Allowed characters are: \"" +
                    ALLOWED_CHARACTERS +
                    "\".");
        }
    }

    private void validateOptions(final @NotNull ConsumerOptions options) {
        Preconditions.checkNotNull(options, "Consumer options cannot be null");

        if (!(options instanceof ConsumerOptionsImpl)) {
            throw new DoNotImplementException(ConsumerOptions.class.getSimpleName());
        }
    }

}
