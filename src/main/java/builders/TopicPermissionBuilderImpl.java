package builders;

import com.hivemq.extension.sdk.api.services.builder.TopicPermissionBuilder;

/**
 * Builds topic permissions for extensions. It has no members, as no caller uses any.
 */
public class TopicPermissionBuilderImpl implements TopicPermissionBuilder {
}
