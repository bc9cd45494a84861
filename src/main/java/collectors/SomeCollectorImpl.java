package collectors;

/**
 * The collector bound for {@link SomeCollector}. It has no members, as no caller uses any.
 */
public class SomeCollectorImpl implements SomeCollector {
}
