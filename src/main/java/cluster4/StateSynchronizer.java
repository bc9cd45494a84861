/*
 * Declares fetching the cluster's node-state map and synchronizing local state from it.
 */
package cluster4;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Map;

public interface StateSynchronizer {

	ListenableFuture<Void> synchronizeState();

	ListenableFuture<Map> fetchStates();
}
