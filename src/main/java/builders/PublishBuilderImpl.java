package builders;

import com.hivemq.extension.sdk.api.services.builder.PublishBuilder;
import com.hivemq.extension.sdk.api.services.builders.publish.EnterprisePublishBuilder;

/**
 * Builds publishes for extensions. It has no members, as no caller uses any.
 */
public class PublishBuilderImpl implements PublishBuilder, EnterprisePublishBuilder {
}
