/*
 * Marker interface that groups cluster requests under ClusterMessage and adds no methods.
 */
package cluster3;

import request.ClusterMessage;

public interface ClusterRequest extends ClusterMessage {

}
