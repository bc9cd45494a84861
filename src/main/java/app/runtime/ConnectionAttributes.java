package app.runtime;

import com.hivemq.bootstrap.ClientConnection;
import io.netty.util.AttributeKey;

/**
 * The channel attribute that holds a client's connection. CONNECTION is the same key under a
 * second name, so a value set under one is read under the other.
 */
public final class ConnectionAttributes {

    public static final AttributeKey<ClientConnection> CLIENT_CONNECTION = AttributeKey.valueOf("client.connection");
    public static final AttributeKey<ClientConnection> CONNECTION = CLIENT_CONNECTION;

    private ConnectionAttributes() {
    }
}
