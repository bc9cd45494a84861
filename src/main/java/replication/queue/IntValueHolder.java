/*
 * Wraps a single int value, fixed at construction, so it can be passed around as an object.
 */
package replication.queue;

public class IntValueHolder {

    private final int value;

    public IntValueHolder(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
