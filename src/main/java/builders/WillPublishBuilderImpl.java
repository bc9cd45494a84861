package builders;

import com.hivemq.extension.sdk.api.services.builder.WillPublishBuilder;
import com.hivemq.extension.sdk.api.services.builders.publish.EnterpriseWillPublishBuilder;

/**
 * Builds will publishes for extensions. It has no members, as no caller uses any.
 */
public class WillPublishBuilderImpl implements WillPublishBuilder, EnterpriseWillPublishBuilder {
}
