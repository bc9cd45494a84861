/*
 * Output for outbound UNSUBACK interceptors, holding the modifiable packet they may edit and a
 * flag recording whether it was changed. The flag starts false, only markModified sets it, and
 * nothing here resets it.
 */
package app.unsuback;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.interceptor.unsuback.parameter.UnsubackOutboundOutput;
import com.hivemq.extension.sdk.api.packets.unsuback.ModifiableUnsubackPacket;

import auth.AuthContext;
import unsubackpacket.ModifiableUnsubackPacketImpl;
import parameter.AbstractUnsubackOutput;

public class UnsubackOutboundOutputImpl extends AbstractUnsubackOutput<UnsubackOutboundOutput> implements UnsubackOutboundOutput {
    @NotNull private final ModifiableUnsubackPacketImpl modifiablePacket;
    /**
     * Plain boolean field, written by markModified and read by isModified.
     */
    private boolean modified = false;

    public UnsubackOutboundOutputImpl(@NotNull AuthContext ca, @NotNull ModifiableUnsubackPacketImpl mp) {
        super(ca);
        this.modifiablePacket = mp;
    }

    @NotNull public ModifiableUnsubackPacketImpl getModifiablePacket() { return modifiablePacket; }
    public boolean isModified() { return modified; }
    public void markModified() { this.modified = true; }

    /**
     * Builds a new output whose flag starts false again, with the packet re-based on the given
     * context's message; context is the AuthContext field from AbstractUnsubackOutput.
     */
    @NotNull public UnsubackOutboundOutputImpl copyWith(@NotNull UnsubackOutboundContext c) {
        return new UnsubackOutboundOutputImpl(context, modifiablePacket.copyWith(c.getPacket()));
    }

    @Override @NotNull public ModifiableUnsubackPacket getUnsubackPacket() { return getModifiablePacket(); }
}
