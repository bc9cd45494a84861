/*
 * Generates client ids shaped hmq_<node>_<count>_<hash>. The node id is read once from the cluster
 * id at construction, and the count comes from an atomic counter, so concurrent calls on one
 * instance get different counts.
 */
package clients;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import app.cluster4.ClusterIdGenerator;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

@LazySingleton
public class ClientIdGenerator {

    private final AtomicLong counter = new AtomicLong(0);
    private final String nodeId;
    private final HashFunction hashFunction = Hashing.murmur3_128();

    @Inject
    public ClientIdGenerator(final ClusterIdGenerator clusterIdGenerator) {
        nodeId = clusterIdGenerator.getClusterId();
    }

    public String generate() {
        final long counterValue = counter.getAndIncrement();
        // The current time feeds only the murmur3 input, not the result. With node n1 and count 0,
        // the string hmq_n1_0_<millis> is hashed, and hmq_n1_0_ followed by 32 lowercase hex
        // digits is returned.
        final String val = "hmq_" + nodeId + "_" + counterValue + "_" + System.currentTimeMillis();
        final HashCode code = hashFunction.hashString(val, StandardCharsets.UTF_8);
        return "hmq_" + nodeId + "_" + counterValue + "_" + code.toString();
    }
}
