package matcher;

/**
 * Selects the subscriptions of a replication pass: a topic filter goes to the keys its topic is
 * split into, as with any {@link TopicSplitter}.
 */
@FunctionalInterface
public interface SubscriptionFilter extends TopicSplitter {
}
