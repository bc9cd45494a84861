package controlcenter.model;

/**
 * Marker for events posted on the ComponentEventBus.
 */
public interface ControlCenterTarget {
}
