/*
 * Collects what the authenticators of one control center login decide: a decision that starts
 * UNDECIDED and that each later mark overwrites, a flag set once an authenticator has run, and the
 * permissions granted. The fields are volatile, so writes from one thread are seen by readers on
 * another.
 */
package authentication;

import app.controlcenter.AuthDecision;
import app.permission.UserPermissions;
import auth.AuthContext;
import parameter.AbstractLoginOutput;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterLoginOutput;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ModifiableControlCenterPermissions;

/**
 * The shared output of the authenticators of one control center login: the decision so far and
 * the permissions granted.
 */
public class AuthenticationContext extends AbstractLoginOutput<ControlCenterLoginOutput> implements ControlCenterLoginOutput {

    private final @NotNull AuthContext authContext;
    private final @NotNull UserPermissions userPermissions;
    private volatile @NotNull AuthDecision decision;
    private volatile boolean completed;

    public AuthenticationContext(final @NotNull AuthContext authContext) {
        super(authContext);
        this.authContext = authContext;
        this.userPermissions = new UserPermissions();
        this.decision = AuthDecision.UNDECIDED;
        this.completed = false;
    }

    /**
     * A copy with the same decision, completion and permissions.
     */
    public AuthenticationContext(final @NotNull AuthenticationContext other) {
        super(other.authContext);
        this.authContext = other.authContext;
        // The copy shares the same permissions object, so permissions granted through either
        // context show in both; decision and completion are copied by value.
        this.userPermissions = other.userPermissions;
        this.decision = other.decision;
        this.completed = other.completed;
    }

    public @NotNull AuthDecision getDecision() {
        return decision;
    }

    public @NotNull ModifiableControlCenterPermissions getUserPermissions() {
        return userPermissions;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * An authenticator has run on this output.
     */
    public void markProcessed() {
        // Set independently of the decision, so a context can be completed and still UNDECIDED.
        completed = true;
    }

    public void markSuccessful() {
        decision = AuthDecision.SUCCESS;
    }

    public void markFailed() {
        decision = AuthDecision.FAILED;
    }

    public void authenticateSuccessfully() {
        // Same effect as markSuccessful; a later call to any decision method replaces it.
        markSuccessful();
    }

    public void failAuthentication() {
        markFailed();
    }

    public void continueToNextAuthenticator() {
        // Overwrites any earlier SUCCESS or FAILED.
        decision = AuthDecision.CONTINUE;
    }
}
