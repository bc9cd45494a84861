/*
 * A recording: it records packets, can be executed or terminated, and exposes its filter and its
 * stop and abort state.
 */
package tracing;

import app.tracing.Task;
import app.tracing.TraceRecorder;
import app.tracing.Terminable;
import app.filter.PacketFilter;

public interface SeltaZa extends Task, TraceRecorder, Terminable {

    PacketFilter getConfig();

    boolean isStopped();

    boolean isAborted();
}
