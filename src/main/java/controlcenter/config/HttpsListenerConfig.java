/*
 * Value holder for one HTTPS listener: port, bind address, allowed protocols and cipher suites, a
 * path and two passwords. The full constructor rejects null for every reference argument but takes
 * the port unchecked. The no-argument constructor leaves every reference field null and the port
 * 0.
 */
package controlcenter.config;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;

public class HttpsListenerConfig {
   private int port;
   private String bindAddress;
   private List<String> protocols;
   private List<String> cipherSuites;
   private String path;
   private String password;
   private String privateKeyPassword;

   public HttpsListenerConfig() {
   }

   /**
    * The port is not range-checked, so values such as -1 or 70000 are stored as given.
    */
   public HttpsListenerConfig(int port, @NotNull String bindAddress, @NotNull List<String> protocols, @NotNull List<String> cipherSuites, @NotNull String path, @NotNull String password, @NotNull String privateKeyPassword) {
      Preconditions.checkNotNull(bindAddress, "Bindaddress must not be null");
      Preconditions.checkNotNull(protocols, "Protocols must not be null");
      Preconditions.checkNotNull(cipherSuites, "Ciphersuites must not be null");
      Preconditions.checkNotNull(path, "Path must not be null");
      Preconditions.checkNotNull(password, "Password must not be null");
      Preconditions.checkNotNull(privateKeyPassword, "Private key password must not be null");
      this.port = port;
      this.bindAddress = bindAddress;
      // The caller's list is kept, not copied, so later changes the caller makes to it show
      // through getProtocols.
      this.protocols = protocols;
      this.cipherSuites = cipherSuites;
      this.path = path;
      this.password = password;
      this.privateKeyPassword = privateKeyPassword;
   }

   public int getPort() {
      return this.port;
   }

   public String getBindAddress() {
      return this.bindAddress;
   }

   public List<String> getProtocols() {
      return this.protocols;
   }

   public List<String> getCipherSuites() {
      // Returns the stored list itself, so a caller that changes it changes this config.
      return this.cipherSuites;
   }

   public String getPath() {
      return this.path;
   }

   public String getPassword() {
      return this.password;
   }

   public String getPrivateKeyPassword() {
      return this.privateKeyPassword;
   }
}
