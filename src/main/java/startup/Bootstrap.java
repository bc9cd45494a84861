package startup;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import config2.ConfigReader;

import controlcenter.config.ControlCenterConfig;
import controlcenter.config.HttpListenerConfig;
import controlcenter.config.User;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills the control center settings from the node's settings when the injector is created: the
 * session idle time, the default listener (port and bind address) unless a listener is configured
 * already, and the default user unless users are configured already.
 */
public class Bootstrap {

    private static final Logger log = LoggerFactory.getLogger(Bootstrap.class);

    @Inject
    public Bootstrap(final @NotNull ControlCenterConfig controlCenterConfig, final @NotNull ConfigReader configReader) {
        controlCenterConfig.setSessionIdleTime(configReader.getInt("control-center.idle.session.timeout"));

        if (controlCenterConfig.getHttpListeners().isEmpty() && controlCenterConfig.getHttpsListeners().isEmpty()) {
            controlCenterConfig.addHttpListener(new HttpListenerConfig(
                    configReader.getInt("control-center.default.port"),
                    configReader.getString("control-center.default.bind.address")));
        }

        if (controlCenterConfig.getUsers().isEmpty()) {
            controlCenterConfig.addUser(new User(
                    configReader.getString("control-center.default.user.name"),
                    configReader.getString("control-center.default.user.password")));
        }
        log.debug("Control center settings applied");
    }
}
