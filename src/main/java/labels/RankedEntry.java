/*
 * Immutable name paired with an integer rank, stored as given without range checks.
 */
package labels;

public class RankedEntry extends NamedBase implements Ranked {

    private final int rank;

    public RankedEntry(final String name, final int rank) {
        super(name);
        this.rank = rank;
    }

    @Override
    public int getRank() {
        return rank;
    }
}
