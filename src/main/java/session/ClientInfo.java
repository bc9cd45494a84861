/*
 * Thin view over one ConnectionData: every accessor forwards to it, and setClientId writes
 * through. The change is therefore visible to everyone holding the same ConnectionData, including
 * callers of getConnectionData. Each return type is whatever ConnectionData declares for that
 * property.
 */
package session;

import format.PayloadFormatIndicator;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import qos.Qos;
import connection.ConnectionData;
import app.mqtt.base.UserProperties2;

public class ClientInfo {

	/**
	 * The only state. ClientInfo copies nothing, so each getter reflects the current
	 * ConnectionData.
	 */
	@NotNull
	private final ConnectionData connectionData;

	/**
	 * No null check is made, so a null argument surfaces only when a getter is first called.
	 */
	public ClientInfo(@NotNull final ConnectionData connectionData) {
		this.connectionData = connectionData;
	}

	public @NotNull ConnectionData getConnectionData() {
		return connectionData;
	}

	public @NotNull String getClientId() {
		return connectionData.getClientId();
	}

	/**
	 * Mutates the shared ConnectionData rather than this wrapper.
	 */
	public void setClientId(final @NotNull String clientId) {
		connectionData.setClientId(clientId);
	}

	public long getSessionExpiry() {
		return connectionData.getSessionExpiry();
	}

	public String getUsername() {
		return connectionData.getUsername();
	}

	public String getProtocolName() {
		return connectionData.getProtocolName();
	}

	public byte[] getPassword() {
		return connectionData.getPassword();
	}

	public Qos getWill() {
		return connectionData.getWill();
	}

	public boolean hasWill() {
		return connectionData.hasWill();
	}

	public long getMaximumPacketSize() {
		return connectionData.getMaximumPacketSize();
	}

	public PayloadFormatIndicator getUserProperties() {
		return connectionData.getUserProperties();
	}

	public String getAuthMethod() {
		return connectionData.getAuthMethod();
	}

	public String getResponseTopic() {
		return connectionData.getResponseTopic();
	}

	public byte[] getAuthData() {
		return connectionData.getAuthData();
	}

	public UserProperties2 getProtocolVersion() {
		return connectionData.getProtocolVersion();
	}
}
