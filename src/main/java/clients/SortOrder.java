/*
 * Lists the two directions a sort can run: ascending and descending.
 */
package clients;

public enum SortOrder {
    ASCENDING,
    DESCENDING
}
