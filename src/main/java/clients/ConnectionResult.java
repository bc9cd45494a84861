/*
 * Outcome of a connection attempt: a permitted flag, optional ConnectionDetails, an optional
 * SessionRef and a set of VersionedAttribute values. EMPTY and the one-argument constructor leave
 * the details and the SessionRef null and the set empty. Several accessors are aliases:
 * isSuccessful and isSessionPresent return permitted; getValue, getConnectionDetails and
 * getSessionRef return the details; getSessionAttributes returns the subscriptions set.
 */
package clients;

import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import attributestore.VersionedAttribute;
import session.SessionRef;

public class ConnectionResult {

    /**
     * Shared instance with permitted set to false; getDetails on it returns null.
     */
    public static final ConnectionResult EMPTY =
            new ConnectionResult(false, null, null, ImmutableSet.of());

    private final boolean permitted;
    private final @Nullable ConnectionDetails details;
    private final @Nullable SessionRef will;
    private final @NotNull ImmutableSet<VersionedAttribute> subscriptions;

    public ConnectionResult(final boolean permitted) {
        this(permitted, null, null, ImmutableSet.of());
    }

    public ConnectionResult(
            final boolean permitted,
            final @Nullable ConnectionDetails details,
            final @Nullable SessionRef will,
            final @NotNull ImmutableSet<VersionedAttribute> subscriptions) {
        this.permitted = permitted;
        this.details = details;
        this.will = will;
        this.subscriptions = subscriptions;
    }

    public boolean isPermitted() {
        return permitted;
    }


    public @Nullable ConnectionDetails getDetails() {
        return details;
    }

    public @Nullable SessionRef getWill() {
        return will;
    }

    public @NotNull ImmutableSet<VersionedAttribute> getSubscriptions() {
        return subscriptions;
    }

    public boolean isSuccessful() {
        return permitted;
    }

    public boolean isSessionPresent() {
        return permitted;
    }

    public @Nullable ConnectionDetails getValue() {
        return details;
    }

    public @Nullable ConnectionDetails getConnectionDetails() {
        return details;
    }

    public @Nullable ConnectionDetails getSessionRef() {
        return details;
    }

    /** The limits of the client's queue: its size and what happens when it is full. */
    public @Nullable SessionRef getQueueLimits() {
        // Returns the will field, the third constructor argument, which is null for EMPTY and for
        // the one-argument constructor.
        return will;
    }

    public @NotNull ImmutableSet<VersionedAttribute> getSessionAttributes() {
        return subscriptions;
    }
}
