package builders;

import com.hivemq.extension.sdk.api.services.builders.ExtensionMessageOptionsBuilder;

/**
 * Builds extension message options. It has no members, as no caller uses any.
 */
public class ExtensionMessageOptionsBuilderImpl implements ExtensionMessageOptionsBuilder {
}
