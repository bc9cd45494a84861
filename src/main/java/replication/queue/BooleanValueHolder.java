/*
 * Wraps a single boolean, fixed at construction, so it can be passed around as an object.
 */
package replication.queue;

public class BooleanValueHolder {

    private final boolean enabled;

    public BooleanValueHolder(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
