/*
 * Pairs the HTTP request that reached a login callback with its session id, both fixed at
 * construction and returned as given.
 */
package controlcenter.impl;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallbackInput;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpRequest;

import interceptor.InterceptorInput;

import java.util.function.Supplier;

/**
 * Implementation of the {@link LoginHttpCallbackInput}.
 */

public class LoginHttpCallbackInputImpl implements LoginHttpCallbackInput, InterceptorInput, Supplier {

    private final @NotNull HttpRequest request;
    private final @NotNull String sessionId;

    public LoginHttpCallbackInputImpl(final @NotNull HttpRequest request, final @NotNull String sessionId) {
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

    public @NotNull LoginHttpCallbackInputImpl self() {
        return this;
    }

    /**
     * As a raw Supplier, get returns this same instance typed as Object; self returns it with its
     * concrete type.
     */
    @Override
    public @NotNull Object get() {
        return self();
    }
}
