package app.proxy;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import io.netty.handler.codec.haproxy.HAProxyTLV;

/**
 * One TLV (type-length-value) of a client's PROXY protocol header: its value bytes and its type
 * byte.
 */
public class ByteBlock {

    private final @NotNull byte[] bytes;
    private final byte flag;

    public ByteBlock(final @NotNull byte[] bytes, final byte flag) {
        this.bytes = bytes;
        this.flag = flag;
    }

    public @NotNull byte[] getBytes() {
        return bytes;
    }

    public byte getFlag() {
        return flag;
    }

    public @NotNull HAProxyTLV.Type getType() {
        return HAProxyTLV.Type.typeForByteValue(flag);
    }
}
