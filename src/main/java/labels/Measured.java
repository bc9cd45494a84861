/*
 * Contract for data points that pair a timestamp with a count.
 */
package labels;

public interface Measured {

    long getTimestamp();

    int getCount();
}
