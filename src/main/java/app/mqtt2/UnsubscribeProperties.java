/*
 * Read view of an UNSUBSCRIBE's topic list and user properties.
 */
package app.mqtt2;

import com.google.common.collect.ImmutableList;

import app.mqtt.base.UserProperties2;

public interface UnsubscribeProperties {
    ImmutableList<String> getTopics();

    UserProperties2 getProperties();
}
