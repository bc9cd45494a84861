/*
 * Bundles the HTTP request of a login load with its session id. Both are set once at construction
 * and returned as given.
 */
package controlcenter.impl;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginLoadInput;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpRequest;

import interceptor.InterceptorInput;

import java.util.function.Supplier;

/**
 * Implementation of the {@link LoginLoadInput}.
 */

public class LoginLoadInputImpl implements LoginLoadInput, InterceptorInput, Supplier {

    private final @NotNull HttpRequest request;
    private final @NotNull String sessionId;

    public LoginLoadInputImpl(final @NotNull HttpRequest request, final @NotNull String sessionId) {
        this.request = request;
        this.sessionId = sessionId;
    }

    @Override
    public @NotNull HttpRequest getRequest() {
        return request;
    }

    @Override
    public @NotNull String getSessionId() {
        return sessionId;
    }

    public @NotNull LoginLoadInputImpl self() {
        return this;
    }

    /**
     * For the raw Supplier contract, get returns this instance as Object; self gives the same
     * object with its concrete type.
     */
    @Override
    public @NotNull Object get() {
        return self();
    }
}
