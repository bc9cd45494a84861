/*
 * Stateless subject event with one shared instance; the private constructor leaves getInstance as
 * the only source.
 */
package controlcenter.model;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class AdminSubject implements ControlCenterSubject {

    private AdminSubject() {
    }

    private static final AdminSubject INSTANCE = new AdminSubject();

    public @NotNull
    static AdminSubject getInstance() {
        return INSTANCE;
    }

}
