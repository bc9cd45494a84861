/*
 * Creates recordings for a packet filter, optionally with preset aborted and stopped flags.
 */
package tracing;

import app.filter.PacketFilter;

public interface SeltaZaFactory {

    SeltaZa createRecording(PacketFilter packetFilter);

    SeltaZa createRecording(PacketFilter packetFilter, boolean aborted, boolean stopped);
}
