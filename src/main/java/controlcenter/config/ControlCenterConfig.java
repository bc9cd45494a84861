/*
 * Contract for control center settings: the session idle time, switches for the center and its
 * default login, a user table, and lists of plain HTTP and HTTPS listeners. Collection getters
 * return immutable Guava types, while changes go through the setters and add methods.
 */
package controlcenter.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface ControlCenterConfig {
    int getSessionIdleTime();

    void setSessionIdleTime(int sessionIdleTime);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean isDefaultLoginEnabled();

    void setDefaultLoginEnabled(boolean enabled);

    void clearUsers();

    ImmutableMap<String, String> getUsers();

    void addUser(@NotNull User user);

    ImmutableList<HttpListenerConfig> getHttpListeners();

    ImmutableList<HttpsListenerConfig> getHttpsListeners();

    void addHttpListener(@NotNull HttpListenerConfig listener);

    void addHttpsListener(@NotNull HttpsListenerConfig listener);
}
