/*
 * Immutable holder of a possibly absent client session, its client ref and a node name.
 * SessionCollector groups these as the elements of its replies.
 */
package cluster.tasks;

import client.ClientRef;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import session.ClientSession;

public class SessionHolder {

    /**
     * Null when no session is known; SessionCollector skips such holders.
     */
    @Nullable
    private final ClientSession session;

    @NotNull
    private final ClientRef subscriptions;

    @NotNull
    private final String nodeName;

    public SessionHolder(
            @Nullable final ClientSession session,
            @NotNull final ClientRef subscriptions,
            @NotNull final String nodeName) {
        this.session = session;
        this.subscriptions = subscriptions;
        this.nodeName = nodeName;
    }


    @Nullable
    public ClientSession getSession() {
        return session;
    }

    @NotNull
    public ClientRef getSubscriptions() {
        return subscriptions;
    }

    @NotNull
    public String getNodeName() {
        return nodeName;
    }
}
