/*
 * Kinds of dashboard alert that an event can carry.
 */
package dashboard.metrics;

public enum EventType {
   DROPPED_MESSAGES,
   CONNECTION_LIMIT;
}
