/*
 * Immutable name paired with an integer rank, the same shape as RankedEntry.
 */
package labels;

public class RankedItem extends NamedBase implements Ranked {

    private final int rank;

    public RankedItem(final String name, final int rank) {
        super(name);
        this.rank = rank;
    }

    @Override
    public int getRank() {
        return rank;
    }
}
