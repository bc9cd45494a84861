/*
 * Narrow read view of an UNSUBACK that exposes only its reason codes and packet identifier.
 */
package app.mqtt;

import com.google.common.collect.ImmutableList;

import app.mqtt.reasoncodes.UnsubackReasonCode2;

public interface UnsubackReasonCodes {
    ImmutableList<UnsubackReasonCode2> getReasonCodes();

    int getPacketIdentifier();
}
