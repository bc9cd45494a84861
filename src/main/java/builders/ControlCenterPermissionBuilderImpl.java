package builders;

import com.hivemq.extension.sdk.api.services.controlcenter.builder.ControlCenterPermissionBuilder;

/**
 * Builds control center permissions for extensions. It has no members, as no caller uses any.
 */
public class ControlCenterPermissionBuilderImpl implements ControlCenterPermissionBuilder {
}
