/*
 * Contract for anything that exposes its name as a string.
 */
package labels;

public interface Named {
    String getName();
}
