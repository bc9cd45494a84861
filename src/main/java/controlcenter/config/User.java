package controlcenter.config;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A control center login from the settings. The password is the hex SHA-256 of username followed
 * by the clear text password, as LoginView checks it.
 */
public class User {
   private final String username;
   private final String password;

   public User(@NotNull String username, @NotNull String password) {
      Preconditions.checkNotNull(username, "Username must not be null");
      Preconditions.checkNotNull(password, "Password must not be null");
      this.username = username;
      this.password = password;
   }

   public String getUsername() {
      return this.username;
   }

   public String getPassword() {
      return this.password;
   }
}
