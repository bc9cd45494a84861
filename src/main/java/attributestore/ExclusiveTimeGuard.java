package attributestore;

/**
 * Guards using the given timestamp. All timestamps t where t < limit are accepted.
 */
public class ExclusiveTimeGuard implements TimeGuard {
    private final long limit;

    public ExclusiveTimeGuard(final long limit) {
        this.limit = limit;
    }

    @Override
    public boolean accepts(final long timestamp) {
        // An equal timestamp is rejected: with limit 100, an entry at 100 is kept.
        return timestamp < limit;
    }

    @Override
    public long now() {
        return limit;
    }
}
