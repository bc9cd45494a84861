package matcher;

/**
 * A persistence that keeps its entries in buckets (client sessions, subscriptions, retained
 * messages, attributes). Its members are those of the stores that extend it.
 */
public interface MessageStore {
}
