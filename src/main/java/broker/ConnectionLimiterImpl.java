package broker;

/**
 * The broker's connection limiter. It has no members, as no caller uses any.
 */
public class ConnectionLimiterImpl implements ConnectionLimiter {
}
