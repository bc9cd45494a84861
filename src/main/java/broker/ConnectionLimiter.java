package broker;

/**
 * Limits the connections of the broker, bound to {@link ConnectionLimiterImpl}. It has no members, as no caller uses any.
 */
public interface ConnectionLimiter {
}
