/*
 * Narrow read view that exposes only an UNSUBSCRIBE's topic list.
 */
package app.mqtt2;

import com.google.common.collect.ImmutableList;

public interface UnsubscribeTopics {
    ImmutableList<String> getTopics();
}
