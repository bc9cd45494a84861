package attributestore;

/**
 * Guards using the given timestamp. All timestamps t where t <= limit are accepted.
 */
public class InclusiveTimeGuard implements TimeGuard {

    private final long limit;

    public InclusiveTimeGuard(final long limit) {
        this.limit = limit;
    }

    @Override
    public boolean accepts(final long timestamp) {
        // An equal timestamp is accepted: with limit 100, an entry at 100 is replaced.
        return timestamp <= limit;
    }

    @Override
    public long now() {
        return limit;
    }
}
