/*
 * Kryo serializer for SeltaZaChunkCleanUpRequest. The trace id is its only field, so writeValue
 * stores that one string and readValue builds a new request from it.
 */
package serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import seltaza.SeltaZaChunkCleanUpRequest;

public class StringValueSerializer extends Serializer {
  public void writeValue(
      Kryo kryo,
      Output output,
      SeltaZaChunkCleanUpRequest o) {
    output.writeString(o.getTraceId());
  }

  public SeltaZaChunkCleanUpRequest readValue(
      Kryo kryo,
      Input input,
      Class<SeltaZaChunkCleanUpRequest> type) {
    String traceId = input.readString();
    return new SeltaZaChunkCleanUpRequest(traceId);
  }

  @Override
  public Object read(Kryo kryo, Input input, Class type) {
    return readValue(kryo, input, type);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeValue(kryo, output, (SeltaZaChunkCleanUpRequest) o);
  }
}
