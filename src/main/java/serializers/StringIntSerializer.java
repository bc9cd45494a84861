/*
 * Kryo serializer for SeltaZaChunkGetRequest. It writes the trace id string followed by the chunk
 * index int, and reads them back in that order to build a new request.
 */
package serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import seltaza.SeltaZaChunkGetRequest;

public class StringIntSerializer extends Serializer {
  public void writeValue(
      Kryo kryo,
      Output output,
      SeltaZaChunkGetRequest o) {
    output.writeString(o.getTraceId());
    output.writeInt(o.getChunkIndex());
  }

  public SeltaZaChunkGetRequest readValue(
      Kryo kryo,
      Input input,
      Class<SeltaZaChunkGetRequest> type) {
    // Reads must follow the write order of string first and int second, since the stream carries
    // no field tags.
    String traceId = input.readString();
    int chunkId = input.readInt();

    return new SeltaZaChunkGetRequest(traceId, chunkId);
  }

  @Override
  public Object read(Kryo kryo, Input input, Class type) {
    return readValue(kryo, input, type);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeValue(kryo, output, (SeltaZaChunkGetRequest) o);
  }
}
