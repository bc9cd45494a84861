package controlcenter.config;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Holder for one plain HTTP listener of the control center: the port and the address it binds to.
 */
public class HttpListenerConfig {
   private final int port;
   private final String bindAddress;

   public HttpListenerConfig(int port, @NotNull String bindAddress) {
      Preconditions.checkNotNull(bindAddress, "Bindaddress must not be null");
      this.port = port;
      this.bindAddress = bindAddress;
   }

   public int getPort() {
      return this.port;
   }

   public String getBindAddress() {
      return this.bindAddress;
   }
}
