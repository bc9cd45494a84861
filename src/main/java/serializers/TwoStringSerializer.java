/*
 * Kryo serializer for SeltaZaListFilesRequest. It writes the trace id and then the path as
 * strings, and reads them back in that order to build a new request. Swapping the two reads would
 * silently exchange the fields.
 */
package serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import seltaza.SeltaZaListFilesRequest;

public class TwoStringSerializer extends Serializer {
  public void writeValue(Kryo kryo, Output output, SeltaZaListFilesRequest o) {
    output.writeString(o.getTraceId());
    output.writeString(o.getPath());
  }

  public SeltaZaListFilesRequest readValue(Kryo kryo, Input input,
      Class<SeltaZaListFilesRequest> type) {
    String traceId = input.readString();
    String path = input.readString();

    return new SeltaZaListFilesRequest(traceId, path);
  }

  @Override
  public Object read(Kryo kryo, Input input, Class type) {
    return readValue(kryo, input, type);
  }

  @Override
  public void write(Kryo kryo, Output output, Object o) {
    writeValue(kryo, output, (SeltaZaListFilesRequest) o);
  }
}
