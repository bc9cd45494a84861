/*
 * Kryo serializer for StatusReport. It writes the counters map as a class-tagged object, then the
 * name, timestamp and state code, and reads them back in that same order to build a new report.
 * The stream carries no field names, so the order in writeValue and readValue must match exactly.
 */
package serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;

import state.ResultCode;
import state.StatusReport;

public class EntrySerializer extends Serializer {
    public void writeValue(Kryo kryo, Output output, StatusReport o) {
		kryo.writeClassAndObject(output, o.getCounters());
		output.writeString(o.getName());
		output.writeLong(o.getTimestamp());
		// The state travels as its integer code and is mapped back with ResultCode.fromCode on
		// read.
		output.writeInt(o.getState().getCode());
	}

    @SuppressWarnings("unchecked")
    public StatusReport readValue(Kryo kryo, Input input, Class<StatusReport> type) {
		// The read casts the counters to ImmutableMap. Any other map type in the stream fails at
		// its first use as such a map.
		final ImmutableMap<String, Integer> counters = (ImmutableMap<String, Integer>) kryo.readClassAndObject(input);
		final String name = input.readString();
		final long timestamp = input.readLong();
		final ResultCode state = ResultCode.fromCode(input.readInt());

		return new StatusReport(counters, name, timestamp, state);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return readValue(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object o) {
        writeValue(kryo, output, (StatusReport) o);
    }
}
