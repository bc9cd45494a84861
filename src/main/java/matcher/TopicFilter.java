package matcher;

/**
 * Selects subscriptions by their topic filter.
 */
@FunctionalInterface
public interface TopicFilter extends StringMatcher {
}
