package clock;

/**
 * The system clock, injectable so that time-dependent views read the time through it.
 */
public class Clock {

    /**
     * @return the current time in epoch milliseconds.
     */
    public long now() {
        return System.currentTimeMillis();
    }
}
