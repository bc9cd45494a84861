package subscription;

import com.hivemq.extension.sdk.api.services.subscription.SubscriptionStore;

/**
 * The subscription store handed to extensions. It has no members, as no caller uses any.
 */
public class SubscriptionStoreImpl implements SubscriptionStore {
}
