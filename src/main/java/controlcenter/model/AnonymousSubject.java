/*
 * Stateless subject event whose single instance is created when the class loads and is returned by
 * getInstance.
 */
package controlcenter.model;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class AnonymousSubject implements ControlCenterSubject {

    private AnonymousSubject() {
    }

    @NotNull
    private static final AnonymousSubject INSTANCE = new AnonymousSubject();

    public @NotNull
    static AnonymousSubject getInstance() {
        return INSTANCE;
    }
}
