/*
 * Contract for items that expose an integer rank.
 */
package labels;

public interface Ranked {

    int getRank();
}
