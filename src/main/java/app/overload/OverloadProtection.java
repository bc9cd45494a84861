package app.overload;

import app.overload.api.OverloadLevelProvider;

/**
 * API to query and manage the local overload protection of the broker.
 */
public interface OverloadProtection extends OverloadLevelProvider {
}
