/*
 * Output for inbound UNSUBSCRIBE interceptors, holding the editable packet and a modified flag.
 * The flag is held in an AtomicBoolean, so a set from one thread is visible to a later read on
 * another. It only ever moves from false to true here.
 */
package app.unsubscribe;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.interceptor.unsubscribe.parameter.UnsubscribeInboundOutput;
import com.hivemq.extension.sdk.api.packets.unsubscribe.ModifiableUnsubscribePacket;

import auth.AuthContext;
import parameter.AbstractLoginOutput;
import unsubscribepacket.ModifiableUnsubscribePacketImpl;

import java.util.concurrent.atomic.AtomicBoolean;

public class UnsubscribeInboundOutputImpl extends AbstractLoginOutput<UnsubscribeInboundOutput> implements UnsubscribeInboundOutput {
    @NotNull private final ModifiableUnsubscribePacketImpl modifiablePacket;
    /**
     * Starts false; markModified sets it, and no method clears it.
     */
    @NotNull private final AtomicBoolean modified = new AtomicBoolean(false);

    public UnsubscribeInboundOutputImpl(@NotNull AuthContext ca, @NotNull ModifiableUnsubscribePacketImpl mp) {
        super(ca);
        this.modifiablePacket = mp;
    }

    @NotNull public ModifiableUnsubscribePacketImpl getModifiablePacket() { return modifiablePacket; }
    public void markModified() { modified.set(true); }
    public boolean isModified() { return modified.get(); }

    /**
     * The new output gets its own flag, starting false, and a packet re-based on the context's
     * message; context is the AuthContext field inherited from AbstractLoginOutput.
     */
    @NotNull public UnsubscribeInboundOutputImpl copyWith(@NotNull UnsubscribeInboundContext c) {
        return new UnsubscribeInboundOutputImpl(context, modifiablePacket.copyWith(c.getPacket()));
    }

    @Override @NotNull public ModifiableUnsubscribePacket getUnsubscribePacket() { return getModifiablePacket(); }
}
