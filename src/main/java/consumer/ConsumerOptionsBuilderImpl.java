/*
 * Builds consumer options for extensions. Topic filters are validated one at a time and kept as a
 * set, and the queue limit starts from the configured default and must be positive when set
 * explicitly. fromConsumerOptions copies the filters and limit of an existing options object, but
 * accepts only the program's own implementation. build refuses to run until topic filters have
 * been set.
 */
package consumer;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.builders.ConsumerOptionsBuilder;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;
import com.hivemq.extension.sdk.api.services.exception.DoNotImplementException;

import app.runtime.SharedSubscriptionParser;
import config2.ConfigReader;
import consumer.api.ConsumerOptionsImpl;
import utf8.Utf8Validator;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

public class ConsumerOptionsBuilderImpl implements ConsumerOptionsBuilder {

    /**
     * Null means topic filters have not been set yet, which build checks.
     */
    private @Nullable Set<String> topicFilters = null;

    private int queueLimit;

    @Inject
    public ConsumerOptionsBuilderImpl(final @NotNull ConfigReader config) {
        queueLimit = config.getInt("extension-consumer.queue-size");
    }

    @Override
    public @NotNull ConsumerOptionsBuilder fromConsumerOptions(final @NotNull ConsumerOptions options) {
        Preconditions.checkNotNull(options);

        if (!(options instanceof ConsumerOptionsImpl)) {
            throw new DoNotImplementException(ConsumerOptions.class.getSimpleName());
        }

        // Copies the filters into a new set, so later changes to this builder do not alter the
        // source options.
        topicFilters = new HashSet<>(options.getTopicFilters());
        queueLimit = options.getQueueLimit();
        return this;
    }

    @Override
    public @NotNull ConsumerOptionsBuilder topicFilters(final @NotNull String... topicFilters) {
        Preconditions.checkNotNull(topicFilters);
        // An empty array is rejected. Duplicates collapse in the set, so passing "a/b" twice
        // stores one filter.
        Preconditions.checkArgument(topicFilters.length > 0, "Topic filters must not be empty");

        for (final String topicFilter : topicFilters) {
            validateTopicFilter(topicFilter);
        }

        // Replaces any earlier filters instead of appending to them. If any filter fails
        // validation, the earlier set stays in place.
        this.topicFilters = Sets.newHashSet(topicFilters);
        return this;
    }

    @Override
    public @NotNull ConsumerOptionsBuilder queueLimit(final int queueLimit) {
        Preconditions.checkArgument(queueLimit > 0, "Queue limit must not be less than 1");
        this.queueLimit = queueLimit;
        return this;
    }

    @Override
    public @NotNull ConsumerOptions build() {
        Preconditions.checkState(topicFilters != null, "Topic filters must be set for consumer options");
        return new ConsumerOptionsImpl(topicFilters, queueLimit);
    }

    /**
     * Checks run in a fixed order: null, then shared subscription form, then topic filter syntax,
     * then UTF-8. The first check that fails decides the exception and its message.
     */
    public static void validateTopicFilter(final @Nullable String topicFilter) {
        Preconditions.checkNotNull(topicFilter, "Topic filter cannot be null");

        if (SharedSubscriptionParser.isSharedSubscription(topicFilter)) {
            throw new IllegalArgumentException("Shared subscription topic filter \"" +
                    topicFilter +
                    "\" is not allowed for consumers");
        }

        if (!SharedSubscriptionParser.isValidTopicFilter(topicFilter)) {
            throw new IllegalArgumentException("The topic filter (" +
                    topicFilter +
                    ") is invalid");
        }

        if (!Utf8Validator.isValid(topicFilter, true)) {
            throw new IllegalArgumentException("The topic filter (" +
                    topicFilter +
                    ") is not a valid UTF-8 string");
        }
    }
}
