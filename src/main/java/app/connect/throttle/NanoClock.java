package app.connect.throttle;

import javax.inject.Singleton;

/**
 * Provides a facade to {@link System#nanoTime()}.
 */
@Singleton
public class NanoClock {

    /**
     * Provides a high-precision time, as returned by {@link System#nanoTime()}.
     *
     * @return a high-precision time in nanoseconds
     */
    public long getNanoTime() {
        // The origin is arbitrary, so values compare only within one JVM run.
        return System.nanoTime();
    }
}
