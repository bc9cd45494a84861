package session;

import app.session.SessionExpiry;

import com.google.common.base.Preconditions;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import connection.ConnectionData;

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

	/////////////////////////////
	//////  Subscriber Entry ////

	private final @Nullable String clientId;
	private final int qos;
	private final @Nullable SessionExpiry flags;
	private final @Nullable String groupName;
	private final @NotNull ImmutableIntArray subscriptionIds;
	private final @Nullable String topicFilter;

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
		this.clientId = null;
		this.qos = 0;
		this.flags = null;
		this.groupName = null;
		this.subscriptionIds = ImmutableIntArray.of();
		this.topicFilter = null;
	}

	/**
	 * A subscriber as the topic tree returns it for a publish: the subscribing client, its QoS, the
	 * subscription flags (shared, retain as published, no local), the share group, its subscription
	 * identifiers and the topic filter it subscribed with.
	 */
	public ClientSession(final @NotNull String clientId,
	                     final int qos,
	                     final @NotNull SessionExpiry flags,
	                     final @Nullable String groupName,
	                     final @NotNull ImmutableIntArray subscriptionIds,
	                     final @NotNull String topicFilter) {
		this.connectedNode = "";
		this.expiryOverride = null;
		this.clientId = clientId;
		this.qos = qos;
		this.flags = flags;
		this.groupName = groupName;
		this.subscriptionIds = subscriptionIds;
		this.topicFilter = topicFilter;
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

	// 4294967295 (and the stored marker 4294967296) marks a session that never expires
	public boolean isNeverExpiring() {
		// 4294967295 is the largest unsigned 32-bit value, which the protocol defines as never
		// expiring; 4294967296 is the marker that setNeverExpiring stores.
		return sessionExpiryInterval >= 4294967295L;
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

	/** The delay of the session's will in seconds (no will, no delay). */
	public long willExpiry() {
		return clientData == null ? ConnectionData.NO_DELAY : clientData.getConnectionData().getDelayInterval();
	}

	/** The same as {@link #getClientData()}. */
	public @Nullable ClientInfo getExtra() {
		return clientData;
	}

	public @Nullable String getClientId() {
		return clientId;
	}

	public int getQos() {
		return qos;
	}

	public boolean isShared() {
		return flags != null && flags.isShared();
	}

	public boolean isRetainAsPublished() {
		return flags != null && flags.isRetainAsPublished();
	}

	public boolean isNoLocal() {
		return flags != null && flags.isNoLocal();
	}

	public @Nullable String getGroupName() {
		return groupName;
	}

	public @NotNull ImmutableIntArray getSubscriptionIds() {
		return subscriptionIds;
	}

	public @Nullable String getTopicFilter() {
		return topicFilter;
	}
}
