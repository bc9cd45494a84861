/*
 * Writes a cluster context request as two maps, properties first and timestamps second, each
 * through one shared ImmutableMap serializer, and reads them back in that order into a new
 * request. write and read only forward to encode and decode.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;
import codec.ImmutableMapSerializer;
import cluster3.ClusterContextRequest;

public class MapPairRecordSerializer extends Serializer<ClusterContextRequest> {


    public static final ImmutableMapSerializer mapSerializer = new ImmutableMapSerializer();

    public MapPairRecordSerializer() {
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ClusterContextRequest object) {

        encode(kryo, output, object);


    }


    public void encode(final Kryo kryo, final Output output, final ClusterContextRequest object) {

        // Neither map carries a class tag, so the reader knows them only by position; swapping
        // these two lines needs the same swap in decode.
        kryo.writeObject(output, object.getProperties(), mapSerializer);
        kryo.writeObject(output, object.getTimestamps(), mapSerializer);

    }

    @Override
    public ClusterContextRequest read(final Kryo kryo, final Input input, final Class<ClusterContextRequest> type) {

        return decode(kryo, input, type);

    }


    public ClusterContextRequest decode(final Kryo kryo, final Input input, final Class<ClusterContextRequest> type) {

        // The first map read is always taken as the properties, matching the order encode writes.
        ImmutableMap<String, String> properties = kryo.readObject(input, ImmutableMap.class, MapPairRecordSerializer.mapSerializer);
        ImmutableMap<String, Long> timestamps = kryo.readObject(input, ImmutableMap.class, MapPairRecordSerializer.mapSerializer);
        return new ClusterContextRequest(properties, timestamps);
    }

}
