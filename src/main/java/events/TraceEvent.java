/*
 * Marker type for everything TraceEventLoop accepts from its queue.
 */
package events;

public interface TraceEvent {
}
