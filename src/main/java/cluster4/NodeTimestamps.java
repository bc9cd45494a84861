/*
 * Mutable holder for an optional label and optional start and end times as nullable Long values,
 * with no checks between them. It can be created empty and filled through setters, or filled in a
 * single constructor call.
 */
package cluster4;

import com.hivemq.extension.sdk.api.annotations.Nullable;

public class NodeTimestamps {
    @Nullable private String label;
    @Nullable
    private Long startTime;
    @Nullable
    private Long endTime;

    public NodeTimestamps() {
    }

    public NodeTimestamps(@Nullable String label, @Nullable Long startTime, @Nullable Long endTime) {
        this.label = label;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * True only when no start time is set. An end time set on its own does not change the result.
     */
    public boolean hasNoStart() {
        return startTime == null;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    @Nullable
    public Long getStartTime() {
        return startTime;
    }

    @Nullable
    public Long getEndTime() {
        return endTime;
    }

    public void setLabel(@Nullable final String label) {
        this.label = label;
    }

    public void setStartTime(@Nullable final Long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(@Nullable final Long endTime) {
        this.endTime = endTime;
    }

}
