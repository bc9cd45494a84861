package builders;

import com.hivemq.extension.sdk.api.services.builder.RetainedPublishBuilder;
import com.hivemq.extension.sdk.api.services.builders.publish.EnterpriseRetainedPublishBuilder;

/**
 * Builds retained publishes for extensions. It has no members, as no caller uses any.
 */
public class RetainedPublishBuilderImpl implements RetainedPublishBuilder, EnterpriseRetainedPublishBuilder {
}
