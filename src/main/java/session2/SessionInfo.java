/*
 * Mutable holder for a session's clean-start flag, node identifier, expiry interval and optional
 * ClientInfo, with static converters to and from ClientSession. The clientId field carries the
 * connected node: fromSessionState fills it from getConnectedNode, and toSessionState passes it
 * back in that position.
 */
package session2;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import session.ClientInfo;
import session.ClientSession;

public class SessionInfo {
    private boolean cleanStart;
    private @NotNull String clientId;
    private long expiryInterval;
    private @Nullable ClientInfo extra;

    public SessionInfo(boolean cleanStart, @NotNull String clientId, long expiryInterval) {
        // Only this constructor checks its arguments. The four-argument constructor and the
        // setters store values as given.
        Preconditions.checkNotNull(clientId, "Connected node must never be null");
        Preconditions.checkArgument(expiryInterval >= 0, "Session expiry interval must never be less than zero");
        this.cleanStart = cleanStart;
        this.clientId = clientId;
        this.expiryInterval = expiryInterval;
    }

    public SessionInfo(boolean cleanStart, @NotNull String clientId, long expiryInterval, @Nullable ClientInfo extra) {
        this.cleanStart = cleanStart;
        this.clientId = clientId;
        this.expiryInterval = expiryInterval;
        this.extra = extra;
    }

    public static @Nullable ClientSession toSessionState(@Nullable SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            return null;
        }
        // The expiry override is always passed as null, and fromSessionState never reads one, so a
        // round trip through SessionInfo drops any override.
        return new ClientSession(sessionInfo.cleanStart, sessionInfo.clientId, sessionInfo.expiryInterval, sessionInfo.extra, null);
    }

    public static @Nullable SessionInfo fromSessionState(@Nullable ClientSession clientSession) {
        if (clientSession == null) {
            return null;
        }
        return new SessionInfo(clientSession.isCleanStart(), clientSession.getConnectedNode(), clientSession.getSessionExpiryInterval(), clientSession.getClientData());
    }

    public boolean isCleanStart() {
        return cleanStart;
    }

    public void setCleanStart(boolean cleanStart) {
        this.cleanStart = cleanStart;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public long getExpiryInterval() {
        return expiryInterval;
    }

    public void setExpiryInterval(long expiryInterval) {
        this.expiryInterval = expiryInterval;
    }

    public boolean isNeverExpire() {
        // Never-expire is marked by exactly 0x100000000L, which is 4294967296 or 2^32, one above
        // the largest unsigned 32-bit value. An interval of 4294967295 does not count.
        return expiryInterval == 0x100000000L;
    }

    public void setNeverExpire() {
        this.expiryInterval = 0x100000000L;
    }

    public @Nullable ClientInfo getExtra() {
        return extra;
    }

    public void setExtra(ClientInfo extra) {
        this.extra = extra;
    }
}
