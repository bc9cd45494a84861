/*
 * Immutable value holding a named map of integer counters, a timestamp and a ResultCode; fields
 * are set once in the constructor and only read back.
 */
package state;

import com.google.common.collect.ImmutableMap;

public class StatusReport {

    private final ImmutableMap<String, Integer> counters;
    private final String name;
    /**
     * Stored exactly as passed; no unit or clock is applied here.
     */
    private final long timestamp;
    private final ResultCode state;

    public StatusReport(ImmutableMap<String, Integer> counters, String name, long timestamp, ResultCode state) {
        this.counters = counters;
        this.name = name;
        this.timestamp = timestamp;
        this.state = state;
    }

    public ImmutableMap<String, Integer> getCounters() {
        return counters;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ResultCode getState() {
        return state;
    }
}
