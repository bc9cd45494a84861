package session;

import com.hivemq.extension.sdk.api.services.session.SessionAttributeStore;

/**
 * The session attribute store handed to extensions. It has no members, as no caller uses any.
 */
public class SessionAttributeStoreImpl implements SessionAttributeStore {
}
