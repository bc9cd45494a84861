package app.trace2;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Each JSON name equals its constant name. Keep the annotation when renaming a constant, or the
 * wire value changes with it.
 */
public enum SeltaZaState {

    /**
     * Trace recording start time is in the future
     */
    @JsonProperty("SCHEDULED")
    SCHEDULED,
    /**
     * Trace recording is active.
     */
    @JsonProperty("IN_PROGRESS")
    IN_PROGRESS,
    /**
     * Trace recording is aborted.
     */
    @JsonProperty("ABORTED")
    ABORTED,
    /**
     * Trace recording is stopped.
     */
    @JsonProperty("STOPPED")
    STOPPED
}
