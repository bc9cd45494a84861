package collectors;

/**
 * Bound to {@link SomeCollectorImpl}. It has no members, as no caller uses any.
 */
public interface SomeCollector {
}
