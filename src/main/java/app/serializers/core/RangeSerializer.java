/*
 * Kryo serializer that stores a CounterSample as two longs, timestamp then value, and reads them
 * back into a new sample.
 */
package app.serializers.core;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import dashboard.metrics.CounterSample;

public class RangeSerializer extends Serializer {

  public void writeRange(Kryo kryo, Output output, CounterSample object) {
    output.writeLong(object.getTimestamp());
    output.writeLong(object.getValue());
  }

  public CounterSample readRange(Kryo kryo, Input input, Class<CounterSample> type) {
    // Java evaluates constructor arguments left to right, so the first readLong yields the
    // timestamp and the second the value, matching the order in writeRange.
    return new CounterSample(input.readLong(),
            input.readLong());
  }

  @Override
  public Object read(Kryo kryo, Input input, Class type) {
    return readRange(kryo, input, type);
  }

  @Override
  public void write(Kryo kryo, Output output, Object object) {
    writeRange(kryo, output, (CounterSample) object);
  }
}
