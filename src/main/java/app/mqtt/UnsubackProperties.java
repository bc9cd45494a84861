/*
 * Read view of an UNSUBACK's reason codes, packet identifier, user properties and reason string.
 */
package app.mqtt;

import com.google.common.collect.ImmutableList;

import app.mqtt.base.UserProperties2;
import app.mqtt.reasoncodes.UnsubackReasonCode2;

public interface UnsubackProperties {
    ImmutableList<UnsubackReasonCode2> getReasonCodes();

    int getPacketIdentifier();

    UserProperties2 getProperties();

    String getReasonString();

}
