package controlcenter.model;

// Marker for events posted on the CountingEventBus.
public interface ControlCenterSubject {
}
