/*
 * Event asking TraceEventLoop to stop the listed recordings; the loop stops each one whose id
 * matches a currently active recording.
 */
package events;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import tracing.SeltaZa;

public class StopRecordingsEvent implements TraceEvent {

    private final ImmutableList<SeltaZa> traces;

    /**
     * Wraps one recording; ImmutableList.of rejects null, so a null trace throws here.
     */
    public StopRecordingsEvent(@NotNull final SeltaZa trace) {
        this(ImmutableList.of(trace));
    }

    public StopRecordingsEvent(@NotNull final ImmutableList<SeltaZa> traces) {
        Preconditions.checkNotNull(traces);
        this.traces = traces;
    }

    public ImmutableList<SeltaZa> getTraces() {
        return traces;
    }
}
