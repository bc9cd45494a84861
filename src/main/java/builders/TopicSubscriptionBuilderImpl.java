package builders;

import com.hivemq.extension.sdk.api.services.builder.TopicSubscriptionBuilder;

/**
 * Builds topic subscriptions for extensions. It has no members, as no caller uses any.
 */
public class TopicSubscriptionBuilderImpl implements TopicSubscriptionBuilder {
}
