package app.tracing;

import com.vaadin.server.FontAwesome;

/**
 * An enumeration describing the possible states of a trace recording.
 *
 */
public enum RecordingState {

    /**
     * A trace recording that is waiting.
     */
    WAITING("Waiting", FontAwesome.PAUSE),

    /**
     * A trace recording that is running.
     */
    RUNNING("Running", FontAwesome.PLAY),

    /**
     * A trace recording that has been stopped.
     */
    STOPPED("Stopped", FontAwesome.STOP),

    /**
     * A trace recording that has been aborted.
     */
    ABORTED("Aborted", FontAwesome.WARNING);

    /**
     * Display text and icon for each state, fixed at construction. Every declared constant
     * supplies both.
     */
    private final String label;
    private final FontAwesome icon;

    RecordingState(final String label, final FontAwesome icon) {
        this.icon = icon;
        this.label = label;
    }

    /**
     * @return a readable label for the current recording state.
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the icon for the current recording state.
     */
    public FontAwesome getIcon() {
        return icon;
    }

}
