package clients;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * The details of a client's live connection as the node it is connected to reports them (network,
 * credentials, listener, TLS, limits and proxy protocol information). The fields carry the names the
 * Kryo ConfigSerializer writes them under; the client detail view reads them by their meaning.
 */
public class Config {

    private boolean enabled;
    private final @Nullable String host;
    private final @Nullable String path;
    private final boolean hasBody;
    private final @Nullable byte[] blob;
    private final @Nullable String realm;
    private final int port;
    private final int maxSize;
    private final @Nullable String alias;
    private final @Nullable String suffix;
    private final @Nullable String tag;
    private final @Nullable String label;
    private final int limit;
    private final @Nullable String owner;
    private final int priority;
    private final @Nullable ImmutableList entries;
    private final boolean active;
    private final long createdAt;
    private final long updatedAt;
    private final long expiresAt;
    private final long lastSeen;
    private final long deadline;
    private final @Nullable String title;
    private final @Nullable String description;
    private final @Nullable String note;
    private final @Nullable byte[] extra;
    private final boolean verified;

    public Config(final boolean enabled, final @Nullable String host, final @Nullable String path,
                  final boolean hasBody, final @Nullable byte[] blob, final @Nullable String realm, final int port,
                  final int maxSize, final @Nullable String alias, final @Nullable String suffix,
                  final @Nullable String tag, final @Nullable String label, final int limit,
                  final @Nullable String owner, final int priority, final @Nullable ImmutableList entries,
                  final boolean active, final long createdAt, final long updatedAt, final long expiresAt,
                  final long lastSeen, final long deadline, final @Nullable String title,
                  final @Nullable String description, final @Nullable String note, final @Nullable byte[] extra,
                  final boolean verified) {
        this.enabled = enabled;
        this.host = host;
        this.path = path;
        this.hasBody = hasBody;
        this.blob = blob;
        this.realm = realm;
        this.port = port;
        this.maxSize = maxSize;
        this.alias = alias;
        this.suffix = suffix;
        this.tag = tag;
        this.label = label;
        this.limit = limit;
        this.owner = owner;
        this.priority = priority;
        this.entries = entries;
        this.active = active;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.expiresAt = expiresAt;
        this.lastSeen = lastSeen;
        this.deadline = deadline;
        this.title = title;
        this.description = description;
        this.note = note;
        this.extra = extra;
        this.verified = verified;
    }

    /** Whether the client is connected. */
    public boolean isEnabled() { return enabled; }
    public void setEnabled(final boolean enabled) { this.enabled = enabled; }
    /** The client's IP address. */
    public @Nullable String getHost() { return host; }
    /** The username the client connected with. */
    public @Nullable String getPath() { return path; }
    public boolean hasBlob() { return hasBody; }
    /** The password the client connected with. */
    public @Nullable byte[] getBlob() { return blob; }
    /** The MQTT version of the connection. */
    public @Nullable String getRealm() { return realm; }
    /** The port of the listener. */
    public int getPort() { return port; }
    /** The keep alive in seconds. */
    public int getMaxSize() { return maxSize; }
    /** The listener's name. */
    public @Nullable String getAlias() { return alias; }
    /** The listener's type. */
    public @Nullable String getSuffix() { return suffix; }
    public @Nullable String getTag() { return tag; }
    /** The listener's bind address. */
    public @Nullable String getLabel() { return label; }
    /** The maximum message size, 0 when not set. */
    public int getLimit() { return limit; }
    /** The TLS version, null without TLS. */
    public @Nullable String getOwner() { return owner; }
    /** The source port of the proxy protocol information. */
    public int getPriority() { return priority; }
    /** The proxy protocol TLVs. */
    public @Nullable ImmutableList getEntries() { return entries; }
    /** Whether the client connected with clean start. */
    public boolean isActive() { return active; }
    /** Bytes per second inbound, 0 = unlimited. */
    public long getCreatedAt() { return createdAt; }
    /** Bytes per second outbound, 0 = unlimited. */
    public long getUpdatedAt() { return updatedAt; }
    /** The destination port of the proxy protocol information. */
    public long getExpiresAt() { return expiresAt; }
    public long getLastSeen() { return lastSeen; }
    public long getDeadline() { return deadline; }
    /** The TLS cipher suite. */
    public @Nullable String getTitle() { return title; }
    /** The source address of the proxy protocol information. */
    public @Nullable String getDescription() { return description; }
    /** The destination address of the proxy protocol information. */
    public @Nullable String getNote() { return note; }
    /** The client certificate (DER), null without one. */
    public @Nullable byte[] getExtra() { return extra; }
    /** Whether the connection came with proxy protocol information. */
    public boolean isVerified() { return verified; }
    public boolean isHidden() { return false; }

    public @Nullable String getClientIp() { return host; }
    public boolean isCleanStart() { return active; }
    public @Nullable String getUsername() { return path; }
    public boolean hasPassword() { return hasBody; }
    public @Nullable byte[] getPassword() { return blob; }
    public @Nullable String getMqttVersion() { return realm; }
    public int getKeepAlive() { return maxSize; }
    public @Nullable String getListenerName() { return alias; }
    public @Nullable String getListenerType() { return suffix; }
    public @Nullable String getBindAddress() { return label; }
    public boolean hasTls() { return owner != null; }
    public @Nullable byte[] getCertificate() { return extra; }
    public @Nullable String getTlsVersion() { return owner; }
    public @Nullable String getCipherSuite() { return title; }
    public long getMaxBytesPerSecondInbound() { return createdAt; }
    public long getMaxBytesPerSecondOutbound() { return updatedAt; }
    public int getMaxMessageSize() { return limit; }
    public boolean hasProxyInfo() { return verified; }
    public @Nullable String getSourceAddress() { return description; }
    public int getSourcePort() { return priority; }
    public @Nullable String getDestinationAddress() { return note; }
    public long getDestinationPort() { return expiresAt; }
    public @Nullable ImmutableList getTlvs() { return entries; }
}
