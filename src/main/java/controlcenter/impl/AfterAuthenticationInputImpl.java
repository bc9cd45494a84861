/*
 * Holds the session id of a login that has finished authenticating. Besides the SDK input
 * interface, it acts as a raw Supplier whose value is the instance itself.
 */
package controlcenter.impl;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.AfterAuthenticationInput;

import interceptor.InterceptorInput;

import java.util.function.Supplier;

/**
 * Implementation of the {@link AfterAuthenticationInput}.
 */

public class AfterAuthenticationInputImpl
        implements AfterAuthenticationInput, InterceptorInput, Supplier {

    private final @NotNull String sessionId;

    public AfterAuthenticationInputImpl(final @NotNull String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public @NotNull String getSessionId() {
        return sessionId;
    }

    public @NotNull AfterAuthenticationInputImpl self() {
        return this;
    }

    /**
     * Because the Supplier is raw, get returns Object and callers must cast; self returns the same
     * object already typed as AfterAuthenticationInputImpl.
     */
    @Override
    public @NotNull Object get() {
        return self();
    }
}
