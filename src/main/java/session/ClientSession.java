package session;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * Mutable per-client session state. Every field except expiryOverride can be replaced through a
 * setter, and nothing here synchronizes access.
 */
public class ClientSession {

	/////////////////////////////
	//////  Clean Start  //////

	private boolean cleanStart;

	/////////////////////////////
	//////  Connected Node  //////

	private String connectedNode;

	/////////////////////////////
	//////  Session Expiry   ////

	private long sessionExpiryInterval;

	/////////////////////////////
	//////  Client Data   ///////

	private @Nullable ClientInfo clientData;

	/////////////////////////////
	//////  Expiry Override ////

	private final @Nullable Long expiryOverride;

	public ClientSession(final boolean cleanStart,
	                     final @NotNull String connectedNode,
	                     final long sessionExpiryInterval) {
		// Convenience form with no client data and no expiry override.
		this(cleanStart, connectedNode, sessionExpiryInterval, null, null);
	}

	public ClientSession(final boolean cleanStart,
	                     final @NotNull String connectedNode,
	                     final long sessionExpiryInterval,
	                     final @Nullable ClientInfo clientData,
	                     final @Nullable Long expiryOverride) {
		Preconditions.checkNotNull(connectedNode, "Connected node must never be null");
		// Only the constructor enforces these rules. The setters accept any node and any interval.
		Preconditions.checkArgument(sessionExpiryInterval >= 0, "Session expiry interval must never be less than zero");
		this.cleanStart = cleanStart;
		this.connectedNode = connectedNode;
		this.sessionExpiryInterval = sessionExpiryInterval;
		this.clientData = clientData;
		// expiryOverride is final, so it stays fixed for the life of this session object.
		this.expiryOverride = expiryOverride;
	}

	public boolean isCleanStart() {
		return cleanStart;
	}

	public void setCleanStart(final boolean cleanStart) {
		this.cleanStart = cleanStart;
	}

	public @NotNull String getConnectedNode() {
		return connectedNode;
	}

	public void setConnectedNode(final @NotNull String connectedNode) {
		this.connectedNode = connectedNode;
	}

	public long getSessionExpiryInterval() {
		return sessionExpiryInterval;
	}

	public void setSessionExpiryInterval(final long sessionExpiryInterval) {
		this.sessionExpiryInterval = sessionExpiryInterval;
	}

	// 4294967296 marks a session that never expires
	public boolean isNeverExpiring() {
		// 4294967296 is 2^32, one above the largest unsigned 32-bit value 4294967295, so no
		// interval that fits in 32 unsigned bits equals it.
		return sessionExpiryInterval == 4294967296L;
	}

	public void setNeverExpiring() {
		this.sessionExpiryInterval = 4294967296L;
	}

	public @Nullable ClientInfo getClientData() {
		return clientData;
	}

	public void setClientData(final @Nullable ClientInfo clientData) {
		this.clientData = clientData;
	}

	public @Nullable Long getExpiryOverride() {
		return expiryOverride;
	}

	/** The same as {@link #getClientData()}. */
	public @Nullable ClientInfo getExtra() {
		return clientData;
	}
}
