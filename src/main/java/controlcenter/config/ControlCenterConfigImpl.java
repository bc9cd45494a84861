/*
 * Holds the control center settings in one shared instance. Each field is backed by a concurrent
 * type, so a single read or write from any thread needs no locking. Combined steps such as
 * clearUsers followed by addUser are not atomic. The enabled flags start true and the idle time
 * starts at 0 until a setter changes them. Every collection getter returns a fresh immutable copy,
 * so later adds or clears do not show in a list or map already handed out.
 */
package controlcenter.config;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.ThreadSafe;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@ThreadSafe
public class ControlCenterConfigImpl implements ControlCenterConfig {
   private static final Logger LOGGER = LoggerFactory.getLogger(ControlCenterConfigImpl.class);
   private final AtomicBoolean enabled = new AtomicBoolean(true);
   private final AtomicBoolean defaultLoginEnabled = new AtomicBoolean(true);
   /**
    * Defaults to 0; the setter's log message treats the value as seconds, and no range is checked.
    */
   private final AtomicInteger sessionIdleTime = new AtomicInteger(0);
   private final List<HttpListenerConfig> httpListeners = new CopyOnWriteArrayList<>();
   private final List<HttpsListenerConfig> httpsListeners = new CopyOnWriteArrayList<>();
   /**
    * Maps username to password; ConcurrentHashMap rejects null keys and values with
    * NullPointerException.
    */
   private final ConcurrentHashMap<String, String> users = new ConcurrentHashMap<>();

   @Override
   public int getSessionIdleTime() {
      return this.sessionIdleTime.get();
   }

   @Override
   public void setSessionIdleTime(int sessionIdleTime) {
      LOGGER.debug("Setting HiveMQ Control Center session idle time to {} seconds", sessionIdleTime);
      this.sessionIdleTime.set(sessionIdleTime);
   }

   @Override
   public boolean isEnabled() {
      return this.enabled.get();
   }

   @Override
   public void setEnabled(boolean enable) {
      LOGGER.debug("Setting HiveMQ Control Center enabled to {} ", enable);
      this.enabled.set(enable);
   }

   @Override
   public boolean isDefaultLoginEnabled() {
      return this.defaultLoginEnabled.get();
   }

   @Override
   public void setDefaultLoginEnabled(boolean enable) {
      LOGGER.debug("Setting HiveMQ Control Center default login enabled to {} ", enable);
      this.defaultLoginEnabled.set(enable);
   }

   @Override
   public void clearUsers() {
      // A reader running between this and later addUser calls can see an empty user map.
      this.users.clear();
   }

   @Override
   public ImmutableMap<String, String> getUsers() {
      // Snapshot copy: users added after this call are not in the returned map.
      return ImmutableMap.copyOf(this.users);
   }

   @Override
   public void addUser(@NotNull User user) {
      Preconditions.checkNotNull(user, "User must not be null");
      String username = user.getUsername();
      String password = user.getPassword();
      // putIfAbsent keeps the first password for a repeated name. For example, adding admin/a and
      // then admin/b leaves a stored and logs the warning.
      if (this.users.putIfAbsent(username, password) == null) {
         LOGGER.trace("Adding user with username ('{}') to HiveMQ Control Center config", username);
      } else {
         LOGGER.warn("Username ('{}') is declared more than once. Please check your configuration! All Users with the same name will be overwritten", username);
      }

   }

   @Override
   public ImmutableList<HttpListenerConfig> getHttpListeners() {
      // Copying a CopyOnWriteArrayList reads one consistent array, so a concurrent add is either
      // wholly in the result or wholly absent.
      return ImmutableList.copyOf(this.httpListeners);
   }

   @Override
   public ImmutableList<HttpsListenerConfig> getHttpsListeners() {
      return ImmutableList.copyOf(this.httpsListeners);
   }

   @Override
   public void addHttpListener(@NotNull HttpListenerConfig listener) {
      Preconditions.checkNotNull(listener, "Listener must not be null");
      LOGGER.debug("Adding Http-Listener to HiveMQ Control Center Config");
      // No duplicate check, so the same listener added twice appears twice in getHttpListeners.
      this.httpListeners.add(listener);
   }

   @Override
   public void addHttpsListener(@NotNull HttpsListenerConfig httpsListener) {
      Preconditions.checkNotNull(httpsListener, "Listener must not be null");
      LOGGER.debug("Adding Https-Listener to HiveMQ Control Center Config");
      this.httpsListeners.add(httpsListener);
   }
}
