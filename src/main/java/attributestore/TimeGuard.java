/*
 * Decides which existing timestamps a conditional write may replace and supplies the timestamp for
 * the new entry.
 */
package attributestore;

public interface TimeGuard {
    boolean accepts(long timestamp);

    long now();

    /**
     * Accepts every timestamp and stamps with wall-clock time, so writes through it always
     * replace.
     */
    TimeGuard systemClock = new TimeGuard() {
        @Override
        public boolean accepts(final long timestamp) {
            return true;
        }

        @Override
        public long now() {
            return System.currentTimeMillis();
        }
    };
}
