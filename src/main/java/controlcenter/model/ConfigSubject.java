/*
 * Stateless subject event; the private constructor means getInstance's shared object is the only
 * instance.
 */
package controlcenter.model;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class ConfigSubject implements ControlCenterSubject {

    private ConfigSubject() {
    }

    private static final ConfigSubject INSTANCE = new ConfigSubject();

    public @NotNull
    static ConfigSubject getInstance() {
        return INSTANCE;
    }
}
